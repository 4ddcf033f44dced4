/*
 * Returns the result of floatingParams() each time it is invoked.
 */
package com.cylerex.overlay.view

import android.view.WindowManager

internal object FloatingManagerDefaultParams : () -> WindowManager.LayoutParams {

    override fun invoke(): WindowManager.LayoutParams {
        return floatingParams()
    }
}
