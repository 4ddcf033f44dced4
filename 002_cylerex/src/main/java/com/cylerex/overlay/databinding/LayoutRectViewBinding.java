/*
 * Binds the rect layout, exposing its root, typed as BaseOverlayView, through both getRoot and the
 * root field, plus one ContentLoadingProgressBar. With a single child to find, bind checks it
 * directly instead of using a labeled block.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutRectViewBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ContentLoadingProgressBar loadingProgressBar;

  @NonNull
  public final BaseOverlayView root;

  private LayoutRectViewBinding(@NonNull BaseOverlayView rootView,
      @NonNull ContentLoadingProgressBar loadingProgressBar, @NonNull BaseOverlayView root) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.root = root;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRectViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRectViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_rect_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRectViewBinding bind(@NonNull View rootView) {
    // This is the only lookup, so a missing-view message from this bind always names
    // loading_progress_bar.
    int id = R.id.loading_progress_bar;
    ContentLoadingProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
    if (loadingProgressBar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast runs only after the lookup succeeds, and root and rootView both end up as this same
    // object.
    BaseOverlayView root = (BaseOverlayView) rootView;

    return new LayoutRectViewBinding((BaseOverlayView) rootView, loadingProgressBar, root);
  }
}
