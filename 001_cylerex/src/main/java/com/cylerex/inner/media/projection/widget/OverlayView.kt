/*
 * A FrameLayout that lets its owner intercept the back key through a callback, while other keys
 * take the normal dispatch path.
 */
package com.cylerex.inner.media.projection.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

internal class OverlayView : FrameLayout {
    var setOnBackClickListener: (() -> Boolean)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            // The callback's result is returned as the handled flag, and with no callback set,
            // default dispatch runs. The callback fires for both key down and key up, since the
            // action is not checked.
            return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
        }
        return super.dispatchKeyEvent(event)
    }
}
