/*
 * Binds the gt_layout_content_view layout, whose root is a BaseOverlayView holding the source
 * text, the translation, a loading bar and a menu row of actions. Copy, language settings, share,
 * star and voice are the actions, alongside the menu container. inflate turns the layout resource
 * into views and passes the root to bind. bind looks up the nine children in a fixed order and
 * returns a binding only when every one exists. The first absent id stops the search and is
 * reported by resource name in a NullPointerException.
 */
package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.inner.overlay.R;
import com.cylerex.inner.overlay.view.overlay.BaseOverlayView;

public final class GtLayoutContentViewBinding implements ViewBinding {
  /**
   * getRoot returns this as a BaseOverlayView, so callers can use the overlay's own methods
   * without a cast.
   */
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ImageButton btnCopy;

  @NonNull
  public final ImageButton btnSettingLanguage;

  /**
   * Share is an AppCompatImageView rather than an ImageButton like copy, settings and voice, so it
   * does not get the button styling those three have.
   */
  @NonNull
  public final AppCompatImageView btnShared;

  /**
   * A CheckBox, so the star keeps a checked state of its own that callers can read and toggle.
   */
  @NonNull
  public final CheckBox btnStar;

  @NonNull
  public final ImageButton btnVoice;

  @NonNull
  public final LinearLayout llMenu;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTranslation;

  private GtLayoutContentViewBinding(@NonNull BaseOverlayView rootView,
      @NonNull ImageButton btnCopy, @NonNull ImageButton btnSettingLanguage,
      @NonNull AppCompatImageView btnShared, @NonNull CheckBox btnStar,
      @NonNull ImageButton btnVoice, @NonNull LinearLayout llMenu,
      @NonNull ProgressBar loadingProgressBar, @NonNull TextView tvContent,
      @NonNull TextView tvTranslation) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnSettingLanguage = btnSettingLanguage;
    this.btnShared = btnShared;
    this.btnStar = btnStar;
    this.btnVoice = btnVoice;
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
  public static GtLayoutContentViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtLayoutContentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.gt_layout_content_view, parent, false);
    // attachToParent true with a null parent throws from addView, because the parent only supplies
    // layout params to inflate.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtLayoutContentViewBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // Lookup order follows the field order: btn_copy first, tv_translation last. If btn_star and
    // tv_content are both absent, the exception names btn_star, since the search stops there.
    missingId: {
      id = R.id.btn_copy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_setting_language;
      ImageButton btnSettingLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingLanguage == null) {
        break missingId;
      }

      id = R.id.btn_shared;
      AppCompatImageView btnShared = ViewBindings.findChildViewById(rootView, id);
      if (btnShared == null) {
        break missingId;
      }

      id = R.id.btn_star;
      CheckBox btnStar = ViewBindings.findChildViewById(rootView, id);
      if (btnStar == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      ImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.ll_menu;
      LinearLayout llMenu = ViewBindings.findChildViewById(rootView, id);
      if (llMenu == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_translation;
      TextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      // The root is cast to BaseOverlayView only once all nine children exist; a root of any other
      // type raises a ClassCastException.
      return new GtLayoutContentViewBinding((BaseOverlayView) rootView, btnCopy,
          btnSettingLanguage, btnShared, btnStar, btnVoice, llMenu, loadingProgressBar, tvContent,
          tvTranslation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
