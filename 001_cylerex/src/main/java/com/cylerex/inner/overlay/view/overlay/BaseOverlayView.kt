/*
 * Overlay container whose Back key events go to an optional callback, and the callback's result
 * decides consumption. Without a callback, and for every other key, normal dispatch applies.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

class BaseOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
  var setOnBackClickListener: (() -> Boolean)? = null

  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
      // The inner return inside the elvis has the same effect as returning the default dispatch
      // result.
      return setOnBackClickListener?.invoke() ?: return super.dispatchKeyEvent(event)
    }
    return super.dispatchKeyEvent(event)
  }
}
