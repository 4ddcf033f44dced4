/*
 * Binds the floating layout, whose root is cast to FloatingContainer and whose two image views are
 * found by id, floating first and then floating_handle. The inflate overloads inflate the root and
 * optionally attach it before handing it to bind. bind throws with the resource name of the first
 * id it cannot find.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.FloatingContainer;

public final class LayoutFloatingBinding implements ViewBinding {
  @NonNull
  private final FloatingContainer rootView;

  @NonNull
  public final ImageView floating;

  @NonNull
  public final ImageView floatingHandle;

  private LayoutFloatingBinding(@NonNull FloatingContainer rootView, @NonNull ImageView floating,
      @NonNull ImageView floatingHandle) {
    this.rootView = rootView;
    this.floating = floating;
    this.floatingHandle = floatingHandle;
  }

  @Override
  @NonNull
  public FloatingContainer getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding by hand, keeps attachment under the attachToParent
    // flag alone.
    View root = inflater.inflate(R.layout.layout_floating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.floating;
      ImageView floating = ViewBindings.findChildViewById(rootView, id);
      if (floating == null) {
        break missingId;
      }

      id = R.id.floating_handle;
      // Reached only when floating was found, so if both are absent the message names floating.
      ImageView floatingHandle = ViewBindings.findChildViewById(rootView, id);
      if (floatingHandle == null) {
        break missingId;
      }

      // The root cast comes after both lookups, so a wrong root class shows up as a
      // ClassCastException only when both children exist.
      return new LayoutFloatingBinding((FloatingContainer) rootView, floating, floatingHandle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
