/*
 * Binds the gt_layout_floating layout, whose root is a FloatingContainer holding the floating
 * icon, its handle icon and a loading progress bar. inflate creates the views from the layout
 * resource and optionally attaches them. bind resolves floating, floating_handle and loading in
 * that order. When one is absent, bind throws a NullPointerException with that id's resource name
 * instead of returning a partly filled binding.
 */
package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.inner.overlay.R;
import com.cylerex.inner.overlay.view.FloatingContainer;

public final class GtLayoutFloatingBinding implements ViewBinding {
  @NonNull
  private final FloatingContainer rootView;

  /**
   * The floating icon and its handle are separate image views, so each can be shown, hidden or
   * given its own image independently.
   */
  @NonNull
  public final AppCompatImageView floating;

  @NonNull
  public final AppCompatImageView floatingHandle;

  @NonNull
  public final ProgressBar loading;

  private GtLayoutFloatingBinding(@NonNull FloatingContainer rootView,
      @NonNull AppCompatImageView floating, @NonNull AppCompatImageView floatingHandle,
      @NonNull ProgressBar loading) {
    this.rootView = rootView;
    this.floating = floating;
    this.floatingHandle = floatingHandle;
    this.loading = loading;
  }

  @Override
  @NonNull
  public FloatingContainer getRoot() {
    return rootView;
  }

  @NonNull
  public static GtLayoutFloatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtLayoutFloatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps inflate from attaching; the parent only sizes the root through its layout
    // params. The later addView needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.gt_layout_floating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtLayoutFloatingBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // If floating is missing, the search stops at once and floating_handle and loading are never
    // looked up.
    missingId: {
      id = R.id.floating;
      AppCompatImageView floating = ViewBindings.findChildViewById(rootView, id);
      if (floating == null) {
        break missingId;
      }

      id = R.id.floating_handle;
      AppCompatImageView floatingHandle = ViewBindings.findChildViewById(rootView, id);
      if (floatingHandle == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      // FloatingContainer is the required root type; any other root raises a ClassCastException
      // after the three children are found.
      return new GtLayoutFloatingBinding((FloatingContainer) rootView, floating, floatingHandle,
          loading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
