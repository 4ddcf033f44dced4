/*
 * Binds layout_content_view_first, whose BaseOverlayView root holds a card, a relative card root,
 * a bubble layout, a menu layout, copy, language, share, star and voice controls, a progress bar,
 * a content text view and an editable translation field. bind resolves all twelve children in a
 * fixed order, and the instance exists only when each one is found. The inflate methods first
 * build the tree from the layout and then hand it to bind. Holders of an instance can therefore
 * rely on every public field being non-null, because the private constructor is reached only after
 * all the checks pass.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.BubbleLinearLayout;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutContentViewFirstBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final AppCompatImageButton btnCopy;

  @NonNull
  public final AppCompatImageButton btnSettingLanguage;

  @NonNull
  public final AppCompatImageView btnShared;

  /**
   * Typed as CheckBox, so callers can read and set a checked state on it, unlike the button and
   * image controls beside it.
   */
  @NonNull
  public final CheckBox btnStar;

  @NonNull
  public final AppCompatImageButton btnVoice;

  @NonNull
  public final BubbleLinearLayout bubble;

  @NonNull
  public final CardView card;

  @NonNull
  public final RelativeLayout cardRoot;

  @NonNull
  public final LinearLayout llMenu;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView tvContent;

  /**
   * An AppCompatEditText, so the translation field accepts edits, while tvContent is a plain
   * TextView.
   */
  @NonNull
  public final AppCompatEditText tvTranslation;

  private LayoutContentViewFirstBinding(@NonNull BaseOverlayView rootView,
      @NonNull AppCompatImageButton btnCopy,
      @NonNull AppCompatImageButton btnSettingLanguage,
      @NonNull AppCompatImageView btnShared,
      @NonNull CheckBox btnStar,
      @NonNull AppCompatImageButton btnVoice,
      @NonNull BubbleLinearLayout bubble,
      @NonNull CardView card,
      @NonNull RelativeLayout cardRoot,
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
    this.bubble = bubble;
    this.card = card;
    this.cardRoot = cardRoot;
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
  public static LayoutContentViewFirstBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewFirstBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is added by hand afterwards, so a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_content_view_first, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewFirstBinding bind(@NonNull View rootView) {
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

      id = R.id.bubble;
      BubbleLinearLayout bubble = rootView.findViewById(id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.card_root;
      RelativeLayout cardRoot = rootView.findViewById(id);
      if (cardRoot == null) {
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

      // The cast requires the layout's root element to be a BaseOverlayView, otherwise this throws
      // a ClassCastException even though every child was found.
      return new LayoutContentViewFirstBinding((BaseOverlayView) rootView, btnCopy,
          btnSettingLanguage, btnShared, btnStar, btnVoice, bubble, card, cardRoot, llMenu,
          loadingProgressBar, tvContent, tvTranslation);
    }
    // Only the first missing id is reported. For example, if btn_copy through card resolve but
    // card_root does not, the message names card_root, and the four ids after it are never looked
    // up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
