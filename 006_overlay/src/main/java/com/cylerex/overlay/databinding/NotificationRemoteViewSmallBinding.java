/*
 * Finds the four child views of the small notification layout by ID and keeps them, with the
 * LinearLayout root, as final fields. The inflate overloads pass the inflated root to bind, which
 * checks each child in turn and throws NullPointerException naming the first missing one.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;

public final class NotificationRemoteViewSmallBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the given view to LinearLayout, so a root of another type fails
   * with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivDiv;

  @NonNull
  public final ImageView ivNotificationSetting;

  @NonNull
  public final ImageView ivSw;

  @NonNull
  public final TextView tvDictionary;

  private NotificationRemoteViewSmallBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivDiv, @NonNull ImageView ivNotificationSetting, @NonNull ImageView ivSw,
      @NonNull TextView tvDictionary) {
    this.rootView = rootView;
    this.ivDiv = ivDiv;
    this.ivNotificationSetting = ivNotificationSetting;
    this.ivSw = ivSw;
    this.tvDictionary = tvDictionary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationRemoteViewSmallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument inflate with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationRemoteViewSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; parent, if any, only shapes layout params until the addView below.
    View root = inflater.inflate(R.layout.notification_remote_view_small, parent, false);
    if (attachToParent) {
      // Needs a non-null parent, since only attachToParent guards this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationRemoteViewSmallBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID kept for the error message.
    int id;
    missingId: {
      // The order of these lookups decides which ID the error reports when more than one view is
      // missing.
      id = R.id.iv_div;
      ImageView ivDiv = rootView.findViewById(id);
      if (ivDiv == null) {
        break missingId;
      }

      id = R.id.iv_notification_setting;
      ImageView ivNotificationSetting = rootView.findViewById(id);
      if (ivNotificationSetting == null) {
        break missingId;
      }

      id = R.id.iv_sw;
      ImageView ivSw = rootView.findViewById(id);
      if (ivSw == null) {
        break missingId;
      }

      id = R.id.tv_dictionary;
      TextView tvDictionary = rootView.findViewById(id);
      if (tvDictionary == null) {
        break missingId;
      }

      return new NotificationRemoteViewSmallBinding((LinearLayout) rootView, ivDiv,
          ivNotificationSetting, ivSw, tvDictionary);
    }
    // Reached only after a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
