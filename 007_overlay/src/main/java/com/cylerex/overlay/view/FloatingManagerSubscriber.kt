/*
 * Attaches the floating view with the given params and starts its show animation, but only when
 * FloatingManager is not attached and overlays may be drawn. The id_floating tag marks a view
 * added before, so that view is removed and added again to apply the new params. An untagged view
 * is added and then tagged. Exceptions from the window manager are caught and printed.
 */
package com.cylerex.overlay.view

import android.view.WindowManager
import com.cylerex.overlay.R
import com.cylerex.overlay.tools.canDrawOverlays

internal object FloatingManagerSubscriber : (WindowManager.LayoutParams) -> Unit {

    override fun invoke(params: WindowManager.LayoutParams) {
        if (!FloatingManager.isAttachedToWindow && canDrawOverlays(FloatingManager.context)) {

            try {
                // Removing first avoids adding a view the window manager may still hold, which
                // addView would reject.
                if (FloatingManager.floatingView.getTag(R.id.id_floating) != null) {
                    FloatingManager.windowManager.removeViewImmediate(FloatingManager.floatingView)
                    FloatingManager.windowManager.addView(FloatingManager.floatingView, params)
                    FloatingManager.animShowFloatingView()
                } else {
                    FloatingManager.windowManager.addView(FloatingManager.floatingView, params)
                    FloatingManager.floatingView.setTag(R.id.id_floating, Any())
                    FloatingManager.animShowFloatingView()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
