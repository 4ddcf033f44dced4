/*
 * Binds the second-level menu layout: a ConstraintLayout root with a back image and two linear
 * layouts found by id. Besides its own inflate path, it is bound from
 * LayoutFloatingMenuBinding.bind on the second_menu view. Changing the ids checked here therefore
 * also changes when that outer bind fails.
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
import androidx.viewbinding.ViewBindings;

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
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuSecondLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run menu_back, then menu_close, then menu_move. The first one missing is the one
      // named.
      id = R.id.menu_back;
      AppCompatImageView menuBack = ViewBindings.findChildViewById(rootView, id);
      if (menuBack == null) {
        break missingId;
      }

      id = R.id.menu_close;
      LinearLayout menuClose = ViewBindings.findChildViewById(rootView, id);
      if (menuClose == null) {
        break missingId;
      }

      id = R.id.menu_move;
      LinearLayout menuMove = ViewBindings.findChildViewById(rootView, id);
      if (menuMove == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout. When bound as the floating menu's second_menu, the
      // view found there must be of that class, or this throws ClassCastException.
      return new MenuSecondLayoutBinding((ConstraintLayout) rootView, menuBack, menuClose, menuMove);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
