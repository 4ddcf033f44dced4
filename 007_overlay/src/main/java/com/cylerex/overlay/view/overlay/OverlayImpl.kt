package com.cylerex.overlay.view.overlay

import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

fun WindowManager.overlayParams(layoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
    // TYPE_PHONE is rejected for overlays from Android O on, so the overlay type is chosen by SDK
    // level.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else WindowManager.LayoutParams.TYPE_PHONE

    // Not focusable and not touch modal, so keys and touches outside the overlay still reach the
    // app underneath.
    val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

    val layoutParams = layoutParams ?: WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)

    // A passed-in params object is reset too, so position and size always start at zero from the
    // top-left corner.
    layoutParams.apply {
        this.x = 0
        this.y = 0
        this.width = 0
        this.height = 0
        this.gravity = Gravity.START or Gravity.TOP

        // Short-edges cutout mode lets the overlay extend into the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        format = PixelFormat.RGBA_8888
    }

    return layoutParams
}
