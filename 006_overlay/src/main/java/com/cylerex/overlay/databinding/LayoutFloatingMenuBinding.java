/*
 * Looks up the children of the floating menu layout by ID and holds them as final fields, with the
 * MenuView root kept for getRoot. Both inflate overloads pass the inflated root to bind. bind
 * checks each required child in a fixed order and throws NullPointerException naming the first one
 * not found, so a binding is only built with every field set.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.menu.MenuView;

public final class LayoutFloatingMenuBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the passed view to MenuView before storing it here.
   */
  @NonNull
  private final MenuView rootView;

  @NonNull
  public final ConstraintLayout floatingMenu;

  @NonNull
  public final ImageButton ibDict;

  @NonNull
  public final LinearLayout tvClose;

  @NonNull
  public final LinearLayout tvMove;

  @NonNull
  public final LinearLayout tvSearch;

  @NonNull
  public final LinearLayout tvSetting;

  @NonNull
  public final LinearLayout tvTransAll;

  /**
   * Private, so instances come only from bind after all seven lookups have succeeded.
   */
  private LayoutFloatingMenuBinding(@NonNull MenuView rootView,
      @NonNull ConstraintLayout floatingMenu, @NonNull ImageButton ibDict,
      @NonNull LinearLayout tvClose, @NonNull LinearLayout tvMove, @NonNull LinearLayout tvSearch,
      @NonNull LinearLayout tvSetting, @NonNull LinearLayout tvTransAll) {
    this.rootView = rootView;
    this.floatingMenu = floatingMenu;
    this.ibDict = ibDict;
    this.tvClose = tvClose;
    this.tvMove = tvMove;
    this.tvSearch = tvSearch;
    this.tvSetting = tvSetting;
    this.tvTransAll = tvTransAll;
  }

  @Override
  @NonNull
  public MenuView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; parent only supplies layout params, and any
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.layout_floating_menu, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingMenuBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its ID kept for the error message.
    int id;
    missingId: {
      // Lookups run top to bottom, so when several views are absent only the first in this order
      // is named in the error.
      id = R.id.floating_menu;
      ConstraintLayout floatingMenu = rootView.findViewById(id);
      if (floatingMenu == null) {
        break missingId;
      }

      id = R.id.ib_dict;
      ImageButton ibDict = rootView.findViewById(id);
      if (ibDict == null) {
        break missingId;
      }

      id = R.id.tv_close;
      LinearLayout tvClose = rootView.findViewById(id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_move;
      LinearLayout tvMove = rootView.findViewById(id);
      if (tvMove == null) {
        break missingId;
      }

      id = R.id.tv_search;
      LinearLayout tvSearch = rootView.findViewById(id);
      if (tvSearch == null) {
        break missingId;
      }

      id = R.id.tv_setting;
      LinearLayout tvSetting = rootView.findViewById(id);
      if (tvSetting == null) {
        break missingId;
      }

      id = R.id.tv_trans_all;
      LinearLayout tvTransAll = rootView.findViewById(id);
      if (tvTransAll == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a MenuView, even when every child was
      // found.
      return new LayoutFloatingMenuBinding((MenuView) rootView, floatingMenu, ibDict, tvClose,
          tvMove, tvSearch, tvSetting, tvTransAll);
    }
    // id still holds the ID whose lookup returned null, and it is turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
