/*
 * Binds the second-level menu layout, a ConstraintLayout with back, close and move controls, into
 * typed fields. It can be used on its own through inflate or bind. LayoutFloatingMenuBinding.bind
 * also calls bind on the included subtree, so a failure here surfaces while the floating menu is
 * being bound.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;

public final class MenuSecondLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView menuBack;

  @NonNull
  public final LinearLayout menuClose;

  @NonNull
  public final LinearLayout menuMove;

  private MenuSecondLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView menuBack, @NonNull LinearLayout menuClose,
      @NonNull LinearLayout menuMove) {
    this.rootView = rootView;
    this.menuBack = menuBack;
    this.menuClose = menuClose;
    this.menuMove = menuMove;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuSecondLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuSecondLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_second_layout, parent, false);
    // Attaching is done here rather than by the inflater, so the returned view is the menu root.
    // With the flag set to true, the parent must not be null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuSecondLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Children are checked in the order back, close, move, and the first missing one ends the
    // block. With menu_close absent, id still names menu_close when the message is built below,
    // and menu_move is never looked up.
    missingId: {
      id = R.id.menu_back;
      AppCompatImageView menuBack = rootView.findViewById(id);
      if (menuBack == null) {
        break missingId;
      }

      id = R.id.menu_close;
      LinearLayout menuClose = rootView.findViewById(id);
      if (menuClose == null) {
        break missingId;
      }

      id = R.id.menu_move;
      LinearLayout menuMove = rootView.findViewById(id);
      if (menuMove == null) {
        break missingId;
      }

      // The root is cast only after all three children are found. A root that is not a
      // ConstraintLayout throws ClassCastException here rather than the missing-view
      // NullPointerException.
      return new MenuSecondLayoutBinding((ConstraintLayout) rootView, menuBack, menuClose, menuMove);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
