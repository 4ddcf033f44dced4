/*
 * Binds layout_content_view_normal, whose BaseOverlayView root holds a card view, a menu layout,
 * copy, language, share, star and voice controls, a progress bar, a content text view and an
 * editable translation field. It carries the same controls as the first-view binding but has a
 * single cardView in place of card, cardRoot and bubble, so code that handles both bindings must
 * treat those fields separately. bind resolves the ten children in a fixed order and builds an
 * instance only when all are present. The inflate methods create the tree from the layout and
 * defer to bind.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutContentViewNormalBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final AppCompatImageButton btnCopy;

  @NonNull
  public final AppCompatImageButton btnSettingLanguage;

  @NonNull
  public final AppCompatImageView btnShared;

  /**
   * A CheckBox rather than a button, so its checked state is available to callers alongside click
   * events.
   */
  @NonNull
  public final CheckBox btnStar;

  @NonNull
  public final AppCompatImageButton btnVoice;

  /**
   * Looked up by the card_view id, not the card id used in the first-view layout.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final LinearLayout llMenu;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final AppCompatEditText tvTranslation;

  private LayoutContentViewNormalBinding(@NonNull BaseOverlayView rootView,
      @NonNull AppCompatImageButton btnCopy,
      @NonNull AppCompatImageButton btnSettingLanguage,
      @NonNull AppCompatImageView btnShared,
      @NonNull CheckBox btnStar,
      @NonNull AppCompatImageButton btnVoice,
      @NonNull CardView cardView,
      @NonNull LinearLayout llMenu,
      @NonNull ProgressBar loadingProgressBar,
      @NonNull TextView tvContent,
      @NonNull AppCompatEditText tvTranslation) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnSettingLanguage = btnSettingLanguage;
    this.btnShared = btnShared;
    this.btnStar = btnStar;
    this.btnVoice = btnVoice;
    this.cardView = cardView;
    this.llMenu = llMenu;
    this.loadingProgressBar = loadingProgressBar;
    this.tvContent = tvContent;
    this.tvTranslation = tvTranslation;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentViewNormalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewNormalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching is done by hand below, so parent must
    // be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_content_view_normal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewNormalBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btn_copy;
      AppCompatImageButton btnCopy = rootView.findViewById(id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_setting_language;
      AppCompatImageButton btnSettingLanguage = rootView.findViewById(id);
      if (btnSettingLanguage == null) {
        break missingId;
      }

      id = R.id.btn_shared;
      AppCompatImageView btnShared = rootView.findViewById(id);
      if (btnShared == null) {
        break missingId;
      }

      id = R.id.btn_star;
      CheckBox btnStar = rootView.findViewById(id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      AppCompatImageButton btnVoice = rootView.findViewById(id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.ll_menu;
      LinearLayout llMenu = rootView.findViewById(id);
      if (llMenu == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = rootView.findViewById(id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_translation;
      AppCompatEditText tvTranslation = rootView.findViewById(id);
      if (tvTranslation == null) {
        break missingId;
      }

      // The cast requires a BaseOverlayView root; a different root type throws a
      // ClassCastException after all ten lookups have succeeded.
      return new LayoutContentViewNormalBinding((BaseOverlayView) rootView, btnCopy,
          btnSettingLanguage, btnShared, btnStar, btnVoice, cardView, llMenu, loadingProgressBar,
          tvContent, tvTranslation);
    }
    // For example, if btn_star is missing, the message names btn_star, and the six later ids
    // starting with btn_voice are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
