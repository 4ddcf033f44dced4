/*
 * Builds the WindowManager parameters for the bottom-anchored overlay windows that hold the
 * language bar and picker, and adds a view with them or updates its layout. Each call to
 * overlayViewParams returns a new object that the two extension functions then change, so settings
 * do not carry over from one view to another.
 */
@file:JvmName("ResultFloatHelperKt")

package com.cylerex.overlay.lib.float_

import android.app.Service
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.cylerex.overlay.lib.R

fun overlayViewParams(): WindowManager.LayoutParams {
    // TYPE_APPLICATION_OVERLAY is required from Android O on; earlier versions use TYPE_PHONE.
    val type =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    // Not focusable, so key input stays with the app underneath and touches outside the view reach
    // windows behind it.
    val layoutParams = WindowManager.LayoutParams(
        type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    )
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        layoutParams.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // Replaces the TRANSLUCENT format passed to the constructor.
    layoutParams.format = PixelFormat.RGBA_8888

    return layoutParams
}

internal const val BROADCAST_ACTION_FLOATING_EXIT_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

internal const val HT_PKG_NAME = "com.zaz.translate"

fun WindowManager.LayoutParams.addMenuToWindow(menuView: View) {
    width = WindowManager.LayoutParams.MATCH_PARENT
    height = WindowManager.LayoutParams.WRAP_CONTENT
    x = 0
    // With bottom gravity, y is the distance up from the screen's bottom edge.
    y = menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    val wm = menuView.context.getSystemService(Service.WINDOW_SERVICE) as WindowManager
    try {
        // An attached view gets its layout updated rather than being added again, which
        // WindowManager would reject; any failure is printed and swallowed.
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, this)
        } else {
            wm.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun WindowManager.LayoutParams.addDialogMenuToWindow(menuView: View) {
    width = WindowManager.LayoutParams.MATCH_PARENT
    height = WindowManager.LayoutParams.WRAP_CONTENT
    // Replaces the centre-plus-bottom gravity from overlayViewParams; at full width the horizontal
    // centring made no difference.
    gravity = Gravity.BOTTOM
    x = 0
    y = menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    val wm = menuView.context.getSystemService(Service.WINDOW_SERVICE) as WindowManager
    try {
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, this)
        } else {
            wm.updateViewLayout(menuView, this)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
