/*
 * Binds the floating menu layout. Its MotionLayout root is exposed twice, through getRoot and
 * floatingMenu, alongside a checkbox, six linear layouts and a nested MenuSecondLayoutBinding.
 * bind casts the root first, then looks up each child in a fixed order. The second_menu view is
 * handed to MenuSecondLayoutBinding.bind, which checks its own three children before the remaining
 * lookups here run. A missing id, here or in the nested layout, ends binding with a
 * NullPointerException naming it.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylerex.overlay.R;

public final class LayoutFloatingMenuBinding implements ViewBinding {
  @NonNull
  private final MotionLayout rootView;

  @NonNull
  public final MotionLayout floatingMenu;

  @NonNull
  public final CheckBox grammarCheckbox;

  @NonNull
  public final LinearLayout ibDict;

  /**
   * A nested binding whose getRoot is the second_menu view found under this root. Its views are
   * reached as secondMenu.menuBack, secondMenu.menuClose and secondMenu.menuMove.
   */
  @NonNull
  public final MenuSecondLayoutBinding secondMenu;

  @NonNull
  public final LinearLayout tvClose;

  @NonNull
  public final LinearLayout tvGrammar;

  @NonNull
  public final LinearLayout tvMove;

  @NonNull
  public final LinearLayout tvSetting;

  @NonNull
  public final LinearLayout tvTransAll;

  private LayoutFloatingMenuBinding(@NonNull MotionLayout rootView,
      @NonNull MotionLayout floatingMenu, @NonNull CheckBox grammarCheckbox,
      @NonNull LinearLayout ibDict, @NonNull MenuSecondLayoutBinding secondMenu,
      @NonNull LinearLayout tvClose, @NonNull LinearLayout tvGrammar, @NonNull LinearLayout tvMove,
      @NonNull LinearLayout tvSetting, @NonNull LinearLayout tvTransAll) {
    this.rootView = rootView;
    this.floatingMenu = floatingMenu;
    this.grammarCheckbox = grammarCheckbox;
    this.ibDict = ibDict;
    this.secondMenu = secondMenu;
    this.tvClose = tvClose;
    this.tvGrammar = tvGrammar;
    this.tvMove = tvMove;
    this.tvSetting = tvSetting;
    this.tvTransAll = tvTransAll;
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFloatingMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_floating_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingMenuBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // This cast runs before any lookup. A root that is not a MotionLayout fails with
      // ClassCastException even when every child is present.
      MotionLayout floatingMenu = (MotionLayout) rootView;

      id = R.id.grammar_checkbox;
      CheckBox grammarCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (grammarCheckbox == null) {
        break missingId;
      }

      id = R.id.ib_dict;
      LinearLayout ibDict = ViewBindings.findChildViewById(rootView, id);
      if (ibDict == null) {
        break missingId;
      }

      id = R.id.second_menu;
      // Kept as a plain View with no cast here. Its class is checked by the nested bind, which
      // casts it to ConstraintLayout.
      View secondMenu = ViewBindings.findChildViewById(rootView, id);
      if (secondMenu == null) {
        break missingId;
      }
      // If second_menu lacks menu_back, menu_close or menu_move, the exception comes from the
      // nested bind and names that inner id. tv_close and the later lookups are then never tried.
      MenuSecondLayoutBinding secondMenuBinding = MenuSecondLayoutBinding.bind(secondMenu);

      id = R.id.tv_close;
      LinearLayout tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_grammar;
      LinearLayout tvGrammar = ViewBindings.findChildViewById(rootView, id);
      if (tvGrammar == null) {
        break missingId;
      }

      id = R.id.tv_move;
      LinearLayout tvMove = ViewBindings.findChildViewById(rootView, id);
      if (tvMove == null) {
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

      return new LayoutFloatingMenuBinding((MotionLayout) rootView, floatingMenu, grammarCheckbox,
          ibDict, secondMenuBinding, tvClose, tvGrammar, tvMove, tvSetting, tvTransAll);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
