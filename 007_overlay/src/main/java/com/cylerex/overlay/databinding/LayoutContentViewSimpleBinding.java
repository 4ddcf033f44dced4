/*
 * Binds layout_content_view_simple, whose BaseOverlayView root holds a progress bar and a
 * translation text view. The inflate methods create the tree and pass it to bind, which resolves
 * the two children in order and throws on the first one missing. The root itself is exposed twice,
 * as the root field and through getRoot.
 */
package com.cylerex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.cylerex.overlay.R;
import com.cylerex.overlay.view.overlay.BaseOverlayView;

public final class LayoutContentViewSimpleBinding implements ViewBinding {
  @NonNull
  private final BaseOverlayView rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  /**
   * The same object as rootView, set from the cast in bind, so it needs no id lookup and can never
   * be the missing view.
   */
  @NonNull
  public final BaseOverlayView root;

  @NonNull
  public final AppCompatTextView tvTranslation;

  private LayoutContentViewSimpleBinding(@NonNull BaseOverlayView rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull BaseOverlayView root,
      @NonNull AppCompatTextView tvTranslation) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.root = root;
    this.tvTranslation = tvTranslation;
  }

  @Override
  @NonNull
  public BaseOverlayView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutContentViewSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters and the view is added by hand below, so a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_content_view_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContentViewSimpleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = rootView.findViewById(id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      // This cast runs before tv_translation is looked up, so a root of the wrong type fails with
      // a ClassCastException even when tv_translation is absent.
      BaseOverlayView root = (BaseOverlayView) rootView;

      id = R.id.tv_translation;
      AppCompatTextView tvTranslation = rootView.findViewById(id);
      if (tvTranslation == null) {
        break missingId;
      }

      return new LayoutContentViewSimpleBinding((BaseOverlayView) rootView, loadingProgressBar,
          root, tvTranslation);
    }
    // id can only hold loading_progress_bar or tv_translation here, because root is taken by a
    // cast rather than a lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
