package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.inner.overlay.R;
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout;

/**
 * View binding for the loading layout, whose root is a WrapConstraintLayout holding a single
 * required image view.
 */
public final class GtMpLayoutLoadingBinding implements ViewBinding {
  @NonNull
  private final WrapConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView mpAnimationView;

  private GtMpLayoutLoadingBinding(@NonNull WrapConstraintLayout rootView,
      @NonNull AppCompatImageView mpAnimationView) {
    this.rootView = rootView;
    this.mpAnimationView = mpAnimationView;
  }

  @Override
  @NonNull
  public WrapConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GtMpLayoutLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtMpLayoutLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds to the parent afterwards, so one inflate path serves both
    // the attached and the standalone case.
    View root = inflater.inflate(R.layout.gt_mp_layout_loading, parent, false);
    // A true attachToParent with a null parent throws here, so callers that attach must pass a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtMpLayoutLoadingBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every missing-view check share the single error path below.
    missingId: {
      id = R.id.mp_animation_view;
      AppCompatImageView mpAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (mpAnimationView == null) {
        break missingId;
      }

      // The root cast assumes the layout root is a WrapConstraintLayout; binding any other view
      // fails with ClassCastException.
      return new GtMpLayoutLoadingBinding((WrapConstraintLayout) rootView, mpAnimationView);
    }
    // The message uses the resource name rather than the raw id, so the missing view can be found
    // in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
