package com.cylerex.inner.overlay.lib.float_

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.cylerex.overlay.lib.R

private const val HT_PKG_NAME = "com.zaz.translate"
private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

fun overlayViewParams(): WindowManager.LayoutParams {
    // TYPE_APPLICATION_OVERLAY is required from API 26, where TYPE_PHONE is no longer accepted for
    // overlays.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    // Not focusable, so keys and touches outside the overlay still reach the app beneath.
    val flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Lets the overlay extend into the cutout area on short edges from API 28.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888
    return params
}


/**
 * Adds the view the first time and only updates its layout afterwards, so repeated calls never add
 * it twice.
 */
fun WindowManager.LayoutParams.addMenuToWindow(menuView: View) {
    val params = this
    params.width = WindowManager.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    params.x = 0
    // With bottom gravity, y lifts the view by this margin above the screen bottom.
    params.y =
        menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)

    val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, params)
        } else {
            wm.updateViewLayout(menuView, params)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * Same as addMenuToWindow, but gravity becomes bottom only, dropping horizontal centring.
 */
fun WindowManager.LayoutParams.addDialogMenuToWindow(menuView: View) {
    val params = this
    params.width = WindowManager.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    params.gravity = Gravity.BOTTOM
    params.x = 0
    params.y =
        menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, params)
        } else {
            wm.updateViewLayout(menuView, params)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}
