/*
 * Wraps an inflated content-edit layout and exposes its loading progress bar and status text as
 * typed fields. Both inflate overloads build the view tree and pass its root to bind. bind looks
 * up each required child by id, in the order progress bar then status text. If either is absent it
 * throws a NullPointerException naming that id.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;

public final class LayoutContentEditBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final AppCompatTextView tvStatus;

  private LayoutContentEditBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull AppCompatTextView tvStatus) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the layout's own root layout params have no
    // parent to be generated against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached, then adds the view itself, so bind always receives the layout root
    // rather than the parent; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_content_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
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

      // The cast assumes the layout root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new LayoutContentEditBinding((FrameLayout) rootView, loadingProgressBar, tvStatus);
    }
    // Turns the numeric id of the first missing view into its full resource name for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
