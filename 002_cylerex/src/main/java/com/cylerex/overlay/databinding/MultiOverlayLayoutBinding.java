/*
 * Binds a layout with no child views looked up by id; the whole binding is its root, cast to
 * MultiLocateView.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.MultiLocateView;

public final class MultiOverlayLayoutBinding implements ViewBinding {
  @NonNull
  private final MultiLocateView rootView;

  private MultiOverlayLayoutBinding(@NonNull MultiLocateView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MultiLocateView getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiOverlayLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiOverlayLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.multi_overlay_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiOverlayLayoutBinding bind(@NonNull View rootView) {
    // The explicit check gives a named exception. The cast below would let null through, since
    // casting null never fails.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other class throws ClassCastException here.
    return new MultiOverlayLayoutBinding((MultiLocateView) rootView);
  }
}
