/*
 * A ConstraintLayout that lets an external listener intercept key events; when the listener
 * consumes a key, the global translate feature is also stopped.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

import com.cylerex.inner.overlay.Log
import com.cylerex.open.global.GlobalTranslateApi

class WrapConstraintLayout : ConstraintLayout {

    var onKeyCustomListener: View.OnKeyListener? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        Log.v("SkyCar", "dispatchKeyEvent:" + event?.keyCode)
        //事件拦截
        val consume = onKeyCustomListener?.onKey(this, event?.keyCode ?: -1, event) ?: false
        // Unconsumed keys fall through to normal ConstraintLayout dispatch.
        return if (consume) {
            GlobalTranslateApi.stopGlobalTranslate(context)
            true
        } else
            super.dispatchKeyEvent(event)
    }

}
