package com.cylerex.overlay.view

import androidx.core.view.WindowInsetsCompat

/**
 * Provides window insets with no cutout, stable or system window space.
 */
internal object FloatingContainerWindowInset : () -> WindowInsetsCompat{

    /**
     * A new instance is built on every call, so callers do not share state.
     */
    override fun invoke(): WindowInsetsCompat {
        // Empty insets with cutout, stable and system window insets all consumed
        return WindowInsetsCompat.Builder().build()
            .consumeDisplayCutout()
            .consumeStableInsets()
            .consumeSystemWindowInsets()
    }
}
