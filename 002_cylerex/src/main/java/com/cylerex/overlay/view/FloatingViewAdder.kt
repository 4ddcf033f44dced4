/*
 * Adds the shared floating view to the window manager with the given layout parameters, only when
 * it is not already attached, then animates it in; any exception while adding is printed, not
 * thrown.
 */
package com.cylerex.overlay.view

import android.view.WindowManager

internal object FloatingViewAdder: (WindowManager.LayoutParams)->Unit {
    override fun invoke(params: WindowManager.LayoutParams) {
        FloatingManager.run {
            if (!isAttachedToWindow()) {
                try {
                    windowManager.addView(floatingView, params)
                    animShowFloatingView()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

    }
}
