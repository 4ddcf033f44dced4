/*
 * Binds the gt_layout_content_view_simple layout, a BaseOverlayView root with a loading progress
 * bar, a Lottie guide animation and a translation text view. inflate builds the tree from the
 * layout resource and passes its root to bind. bind resolves the three children in order and
 * throws a NullPointerException naming the first missing id. A returned binding therefore never
 * has a null view.
 */
package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.cylerex.inner.overlay.R;
import com.cylerex.inner.overlay.view.overlay.BaseOverlayView;

public final class GtLayoutContentViewSimpleBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  /**
   * A Lottie animation view, so playback is driven through that library's API, not through plain
   * View methods.
   */
  @NonNull
  public final LottieAnimationView lottieGuide;

  @NonNull
  public final AppCompatTextView tvTranslation;

  private GtLayoutContentViewSimpleBinding(@NonNull BaseOverlayView rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull LottieAnimationView lottieGuide,
      @NonNull AppCompatTextView tvTranslation) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.lottieGuide = lottieGuide;
    this.tvTranslation = tvTranslation;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static GtLayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtLayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends only its layout params here. The addView below does the attaching, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.gt_layout_content_view_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtLayoutContentViewSimpleBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // Each lookup searches only below this root, so the loading_progress_bar and tv_translation
    // ids, which other layouts here also use, cannot resolve to views from those layouts.
    missingId: {
      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.lottie_guide;
      LottieAnimationView lottieGuide = ViewBindings.findChildViewById(rootView, id);
      if (lottieGuide == null) {
        break missingId;
      }

      id = R.id.tv_translation;
      AppCompatTextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      // The root cast to BaseOverlayView runs last; a layout whose root is another type fails here
      // with a ClassCastException.
      return new GtLayoutContentViewSimpleBinding((BaseOverlayView) rootView, loadingProgressBar,
          lottieGuide, tvTranslation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
