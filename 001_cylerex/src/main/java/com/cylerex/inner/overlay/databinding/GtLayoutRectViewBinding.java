/*
 * Binds the gt_layout_rect_view layout, a FrameLayout root holding one ContentLoadingProgressBar.
 * inflate builds the views from the layout resource and hands the root to bind. bind checks for
 * that single child and throws a NullPointerException naming its id when it is missing.
 */
package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.inner.overlay.R;

public final class GtLayoutRectViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A ContentLoadingProgressBar, so show and hide requests go through its delayed display logic
   * rather than setting visibility directly.
   */
  @NonNull
  public final ContentLoadingProgressBar loadingProgressBar;

  private GtLayoutRectViewBinding(@NonNull FrameLayout rootView,
      @NonNull ContentLoadingProgressBar loadingProgressBar) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GtLayoutRectViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtLayoutRectViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the parent only provides layout params, and addView needs it
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.gt_layout_rect_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtLayoutRectViewBinding bind(@NonNull View rootView) {
    // With one child there is only one id that can be missing, so the check and throw sit inline
    // with no labeled block.
    int id = R.id.loading_progress_bar;
    ContentLoadingProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
    if (loadingProgressBar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new GtLayoutRectViewBinding((FrameLayout) rootView, loadingProgressBar);
  }
}
