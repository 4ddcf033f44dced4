/*
 * Wraps an inflated content layout and gives typed references to its root and ten child views. A
 * caller either uses an inflate overload, which inflates the layout and passes its root to bind,
 * or calls bind directly on a view it already holds. bind looks up each child by id in a fixed
 * order. It then either builds the holder or throws, naming the first id it could not find. All
 * fields are final and set once in the private constructor, so a binding never changes which views
 * it points at.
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
import androidx.viewbinding.ViewBindings;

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

  @NonNull
  public final CheckBox btnStar;

  @NonNull
  public final AppCompatImageButton btnVoice;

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
      @NonNull AppCompatImageButton btnCopy, @NonNull AppCompatImageButton btnSettingLanguage,
      @NonNull AppCompatImageView btnShared, @NonNull CheckBox btnStar,
      @NonNull AppCompatImageButton btnVoice, @NonNull CardView cardView,
      @NonNull LinearLayout llMenu, @NonNull ProgressBar loadingProgressBar,
      @NonNull TextView tvContent, @NonNull AppCompatEditText tvTranslation) {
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
    // With no parent, the inflater derives no layout params from one, and the root comes back
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewNormalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed while attach stays false. The inflater can then build layout params
    // from the parent, and the adding is left to the next step.
    View root = inflater.inflate(R.layout.layout_content_view_normal, parent, false);
    // The root is added only after inflation, so it joins the parent with the params built above.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewNormalBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break anywhere in this block skips the return at its end and falls through to the
    // exception below. At that point id still holds the id that was being looked up.
    missingId: {
      id = R.id.btn_copy;
      // findChildViewById is generic, so its result is cast to the declared type on assignment. A
      // view with this id but another class fails here with a ClassCastException, not the
      // missing-view exception.
      AppCompatImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_setting_language;
      AppCompatImageButton btnSettingLanguage = ViewBindings.findChildViewById(rootView, id);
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
      AppCompatImageButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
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

      // Lookups stop at the first miss. A layout lacking both btn_copy and tv_translation reports
      // only btn_copy.
      id = R.id.tv_translation;
      AppCompatEditText tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      // The cast to BaseOverlayView runs only after all ten lookups succeed. A root of another
      // class therefore shows up as a ClassCastException, never as a missing id.
      return new LayoutContentViewNormalBinding((BaseOverlayView) rootView, btnCopy,
          btnSettingLanguage, btnShared, btnStar, btnVoice, cardView, llMenu, loadingProgressBar,
          tvContent, tvTranslation);
    }
    // Example: if only btn_star is absent, the three earlier lookups pass and id is R.id.btn_star
    // when the break runs. getResourceName turns it into a name of the form package:id/btn_star
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
