/*
 * Wraps the float_alert_view layout in one object whose public fields hold its close button,
 * guideline, head image and two text views, so callers reach them without their own findViewById
 * calls. Callers either inflate the layout through one of the two inflate methods or hand an
 * already inflated view to bind. Both routes end in bind, which looks up every child in turn, and
 * an instance is built only when all five are found.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.CustomRoundAngleImageView;

public final class FloatAlertViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final CustomRoundAngleImageView headImg;

  @NonNull
  public final TextView setPermission;

  @NonNull
  public final TextView textView6;

  private FloatAlertViewBinding(@NonNull FrameLayout rootView, @NonNull AppCompatImageView close,
      @NonNull Guideline guideline, @NonNull CustomRoundAngleImageView headImg,
      @NonNull TextView setPermission, @NonNull TextView textView6) {
    this.rootView = rootView;
    this.close = close;
    this.guideline = guideline;
    this.headImg = headImg;
    this.setPermission = setPermission;
    this.textView6 = textView6;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatAlertViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatAlertViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can supply layout parameters; attaching is done by
    // hand below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.float_alert_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatAlertViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.close;
      AppCompatImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.head_img;
      CustomRoundAngleImageView headImg = rootView.findViewById(id);
      if (headImg == null) {
        break missingId;
      }

      id = R.id.set_permission;
      TextView setPermission = rootView.findViewById(id);
      if (setPermission == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = rootView.findViewById(id);
      if (textView6 == null) {
        break missingId;
      }

      // The cast expects the layout's top element to be a FrameLayout; any other root type fails
      // here with a ClassCastException rather than the missing-view exception below.
      return new FloatAlertViewBinding((FrameLayout) rootView, close, guideline, headImg,
          setPermission, textView6);
    }
    // id still holds the lookup that failed. For example, if close and guideline resolve but
    // head_img does not, the message names head_img, and set_permission and textView6 are never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
