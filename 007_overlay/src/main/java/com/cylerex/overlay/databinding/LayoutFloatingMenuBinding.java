/*
 * Holds typed references to the views of the floating menu layout so callers can reach them
 * without repeated lookups. Either inflate overload inflates the layout and passes its root to
 * bind, and bind can also be called directly on a view already inflated from that layout. bind
 * checks each required child in turn and builds the nested second-menu binding from its own
 * subtree, so the whole menu tree is validated when the binding is created. floatingMenu and the
 * private rootView refer to the same MotionLayout object.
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
   * Nested binding for the included second-level menu. It is built by MenuSecondLayoutBinding.bind
   * from the view with id second_menu, not by a typed lookup here.
   */
  @NonNull
  public final MenuSecondLayoutBinding secondMenu;

  @NonNull
  public final LinearLayout tvCamera;

  @NonNull
  public final LinearLayout tvGrammar;

  @NonNull
  public final LinearLayout tvMore;

  @NonNull
  public final LinearLayout tvSetting;

  @NonNull
  public final LinearLayout tvTransAll;

  private LayoutFloatingMenuBinding(@NonNull MotionLayout rootView,
      @NonNull MotionLayout floatingMenu, @NonNull CheckBox grammarCheckbox,
      @NonNull LinearLayout ibDict, @NonNull MenuSecondLayoutBinding secondMenu,
      @NonNull LinearLayout tvCamera, @NonNull LinearLayout tvGrammar, @NonNull LinearLayout tvMore,
      @NonNull LinearLayout tvSetting, @NonNull LinearLayout tvTransAll) {
    this.rootView = rootView;
    this.floatingMenu = floatingMenu;
    this.grammarCheckbox = grammarCheckbox;
    this.ibDict = ibDict;
    this.secondMenu = secondMenu;
    this.tvCamera = tvCamera;
    this.tvGrammar = tvGrammar;
    this.tvMore = tvMore;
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
    // Passing the parent with attach set to false lets the parent supply layout params for the
    // root, and the addView below does the attaching. Passing true here would instead return the
    // parent rather than the root. A true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_floating_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFloatingMenuBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The root itself is the floating menu. If bind is handed a view of another type, this cast
      // throws ClassCastException before any child lookup.
      MotionLayout floatingMenu = (MotionLayout) rootView;
      id = R.id.grammar_checkbox;
      CheckBox grammarCheckbox = rootView.findViewById(id);
      if (grammarCheckbox == null) {
        break missingId;
      }

      id = R.id.ib_dict;
      LinearLayout ibDict = rootView.findViewById(id);
      if (ibDict == null) {
        break missingId;
      }

      id = R.id.second_menu;
      // This is looked up as a plain View because its typed children are wrapped by the nested
      // binding. If that subtree lacks one of its own ids, the nested bind throws naming that id
      // instead.
      View secondMenu = rootView.findViewById(id);
      if (secondMenu == null) {
        break missingId;
      }
      MenuSecondLayoutBinding binding_secondMenu = MenuSecondLayoutBinding.bind(secondMenu);

      id = R.id.tv_camera;
      LinearLayout tvCamera = rootView.findViewById(id);
      if (tvCamera == null) {
        break missingId;
      }

      id = R.id.tv_grammar;
      LinearLayout tvGrammar = rootView.findViewById(id);
      if (tvGrammar == null) {
        break missingId;
      }

      id = R.id.tv_more;
      LinearLayout tvMore = rootView.findViewById(id);
      if (tvMore == null) {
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

      return new LayoutFloatingMenuBinding((MotionLayout) rootView, floatingMenu, grammarCheckbox,
          ibDict, binding_secondMenu, tvCamera, tvGrammar, tvMore, tvSetting, tvTransAll);
    }
    // id still holds the lookup that failed. For a layout lacking tv_more, the message ends with
    // the full resource name of tv_more, and the views already found are discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
