/*
 * Binds the gt_layout_floating_menu layout, a MenuView root holding a ConstraintLayout menu panel.
 * The panel's controls are a dictionary image button and five LinearLayout entries for close,
 * move, search, settings and translate-all. inflate builds the tree from the layout resource and
 * passes the root to bind. bind looks up the seven children in field order and returns only when
 * all are found. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.cylerex.inner.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.inner.overlay.R;
import com.cylerex.inner.overlay.view.menu.MenuView;

public final class GtLayoutFloatingMenuBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a MenuView, so menu behaviour on the root is reachable without a
   * cast.
   */
  @NonNull
  private final MenuView rootView;

  @NonNull
  public final ConstraintLayout floatingMenu;

  @NonNull
  public final ImageButton ibDict;

  /**
   * The tv-prefixed fields are typed LinearLayout, not text views, so they offer no setText and
   * act as whole clickable rows or containers.
   */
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

  private GtLayoutFloatingMenuBinding(@NonNull MenuView rootView,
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
  public static GtLayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GtLayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only; addView attaches afterwards and fails on a null parent
    // if attachToParent is true.
    View root = inflater.inflate(R.layout.gt_layout_floating_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GtLayoutFloatingMenuBinding bind(@NonNull View rootView) {
    // The id of the view being looked up is kept so a missing one can be reported by name.
    int id;
    // Order matters for the error message: floating_menu is checked first and tv_trans_all last.
    // If tv_move and tv_setting are both absent, only tv_move is named.
    missingId: {
      id = R.id.floating_menu;
      ConstraintLayout floatingMenu = ViewBindings.findChildViewById(rootView, id);
      if (floatingMenu == null) {
        break missingId;
      }

      id = R.id.ib_dict;
      ImageButton ibDict = ViewBindings.findChildViewById(rootView, id);
      if (ibDict == null) {
        break missingId;
      }

      id = R.id.tv_close;
      LinearLayout tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_move;
      LinearLayout tvMove = ViewBindings.findChildViewById(rootView, id);
      if (tvMove == null) {
        break missingId;
      }

      id = R.id.tv_search;
      LinearLayout tvSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvSearch == null) {
        break missingId;
      }

      id = R.id.tv_setting;
      LinearLayout tvSetting = ViewBindings.findChildViewById(rootView, id);
      if (tvSetting == null) {
        break missingId;
      }

      id = R.id.tv_trans_all;
      LinearLayout tvTransAll = ViewBindings.findChildViewById(rootView, id);
      if (tvTransAll == null) {
        break missingId;
      }

      // The cast to MenuView happens after all seven children resolve; a different root type
      // throws a ClassCastException.
      return new GtLayoutFloatingMenuBinding((MenuView) rootView, floatingMenu, ibDict, tvClose,
          tvMove, tvSearch, tvSetting, tvTransAll);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
