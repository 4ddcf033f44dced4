/*
 * Binds the rectangle overlay layout, whose root is a BaseOverlayView holding a
 * ContentLoadingProgressBar, into typed fields. The inflate overloads inflate the layout and
 * delegate to bind, which looks up the progress bar and then casts the root.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutRectViewBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ContentLoadingProgressBar loadingProgressBar;

  /**
   * Same object as the private rootView returned by getRoot, exposed as a public field.
   */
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
    // The view is inflated against the parent without attaching, so its layout params come from
    // the parent. The addView below then attaches it, which needs a non-null parent when the flag
    // is true.
    View root = inflater.inflate(R.layout.layout_rect_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRectViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.loading_progress_bar;
      ContentLoadingProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      // The cast runs only after the progress bar is found. A root of the wrong type throws
      // ClassCastException, but a missing progress bar is reported first as a NullPointerException
      // naming loading_progress_bar.
      BaseOverlayView root = (BaseOverlayView) rootView;

      return new LayoutRectViewBinding((BaseOverlayView) rootView, loadingProgressBar, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
