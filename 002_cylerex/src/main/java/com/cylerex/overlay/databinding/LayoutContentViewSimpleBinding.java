/*
 * Binds the simple content layout, exposing its root, a progress bar and a translation text view.
 * It follows the same inflate-then-bind path: inflate produces the root, and bind finds the two
 * children by id and throws, naming the first one that is absent.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutContentViewSimpleBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  /**
   * Holds the same object as rootView, so the root is reachable both through this field and
   * through getRoot.
   */
  @NonNull
  public final BaseOverlayView root;

  @NonNull
  public final AppCompatTextView tvTranslation;

  private LayoutContentViewSimpleBinding(@NonNull BaseOverlayView rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull BaseOverlayView root,
      @NonNull AppCompatTextView tvTranslation) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.root = root;
    this.tvTranslation = tvTranslation;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here. The root is added only by the explicit addView below, after the
    // inflater has used the parent for layout params.
    View root = inflater.inflate(R.layout.layout_content_view_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewSimpleBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      // The root comes from a cast, not a lookup, so it cannot trigger the missing-id path. A root
      // of another class throws ClassCastException here, after the progress bar is found but
      // before tv_translation is checked.
      BaseOverlayView root = (BaseOverlayView) rootView;

      id = R.id.tv_translation;
      AppCompatTextView tvTranslation = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslation == null) {
        break missingId;
      }

      return new LayoutContentViewSimpleBinding((BaseOverlayView) rootView, loadingProgressBar,
          root, tvTranslation);
    }
    // id is whichever of the two ids was being looked up when the break ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
