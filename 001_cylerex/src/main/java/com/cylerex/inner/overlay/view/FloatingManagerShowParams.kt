/*
 * Builds the params for showing the floating view. It sets the default floating width and height
 * on FloatingManager.floatingParams, places it at the stored float position and saves that
 * position before returning.
 */
package com.cylerex.inner.overlay.view

import android.view.WindowManager

internal object FloatingManagerShowParams :
    () -> WindowManager.LayoutParams {

    override fun invoke(): WindowManager.LayoutParams {
        val containerHeight = FloatingManager.context.floatingDefaultHeight()
        val containerWidth = FloatingManager.context.floatingDefaultWidth()
        // apply sets width and height on the object held by FloatingManager.floatingParams and
        // returns that same object.
        val params = FloatingManager.floatingParams.apply {
            width = containerWidth
            height = containerHeight
        }
        val position = FloatingManager.readFloatPosition()
        params.x = position.x
        params.y = position.y
        FloatingManager.saveFloatPosition(position.x, position.y)
        return params
    }
}
