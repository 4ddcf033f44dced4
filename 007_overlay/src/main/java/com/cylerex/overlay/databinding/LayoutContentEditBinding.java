/*
 * Binds the layout_content_edit layout, whose root is a BaseOverlayView holding a progress bar and
 * a status text view, into one object with those two views as fields. The inflate methods build
 * the view tree and pass it to bind, which resolves both children in order and throws if either is
 * absent.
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

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutContentEditBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final AppCompatTextView tvStatus;

  private LayoutContentEditBinding(@NonNull BaseOverlayView rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull AppCompatTextView tvStatus) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters and the view is attached by hand afterwards,
    // so a true attachToParent with a null parent cannot work.
    View root = inflater.inflate(R.layout.layout_content_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.tv_status;
      AppCompatTextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast ties this binding to layouts whose root element is a BaseOverlayView, and getRoot
      // returns that same object.
      return new LayoutContentEditBinding((BaseOverlayView) rootView, loadingProgressBar, tvStatus);
    }
    // If loading_progress_bar is missing, tv_status is never looked up and the message names the
    // progress bar's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
