/*
 * Builds or resets window parameters for a floating overlay. It picks the overlay window type by
 * API level and sets non-focusable, outside-touch-watching flags only when it creates new params.
 * It then zeroes position and size, pins gravity to top-start and sets the cutout mode.
 */
package com.cylerex.overlay.view.overlay

import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

fun WindowManager.overlayParams(layoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else WindowManager.LayoutParams.TYPE_PHONE
    val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or  //可以响应窗口外的touch事件
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
    // Params that are passed in keep their own type and flags; only the fields set inside apply
    // are overwritten.
    return (layoutParams ?: WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)).apply{
        x = 0
        y = 0
        width = 0
        height = 0
        gravity = Gravity.START or Gravity.TOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        format = 1
    }
}
