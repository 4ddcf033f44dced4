/*
 * Holds helpers for the floating overlay: its default position and size, and saving position and
 * visibility through KeyValue. Other helpers build the WindowManager params for the floating
 * button and a full overlay view. The rest send local broadcasts asking to open, close or show the
 * clipboard floating view, and these reach only receivers registered with LocalBroadcastManager in
 * the same process. The save helpers write nothing when ActivityManager.isUserAMonkey() is true.
 */
package com.cylerex.overlay.view

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.translate.kv.KeyValue
import org.jetbrains.anko.windowManager

/**
 * Puts x at 0 and y at half the display height, so a 1080x2340 size gives (0, 1170).
 */
fun Context.floatingDefaultPoint(): Point {
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        point.set(0, point.y / 2)
        return point
    }

/**
 * Width and height both read dp68 and truncate it to pixels, giving a square view.
 */
fun Context.floatingDefaultWidth(): Int = resources.getDimension(R.dimen.dp68).toInt()

fun Context.floatingDefaultHeight(): Int = resources.getDimension(R.dimen.dp68).toInt()

fun Context.floatingSavePosition(x: Int, y: Int) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.put("floating_init_x", x)
    KeyValue.put("floating_init_y", y)
}

/**
 * Computes the default point and stores it, so a later read of the saved keys matches what is
 * returned.
 */
fun Context.floatingResetDefaultPosition(): Point {
    val point = floatingDefaultPoint()
    floatingSavePosition(point.x, point.y)
    return point
}

fun Context.floatingSaveVisibleState(visible: Boolean) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.put("floating_visible", visible)
}

/**
 * Before API 26 the deprecated TYPE_PHONE is used, and later TYPE_APPLICATION_OVERLAY.
 * NOT_FOCUSABLE keeps key input with the app below, NOT_TOUCH_MODAL lets touches outside the
 * window pass through, and WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
 */
fun floatingParams(): WindowManager.LayoutParams {
    val type: Int
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        type = WindowManager.LayoutParams.TYPE_PHONE
    } else {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    val flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    // START|TOP makes params x and y offsets from the top-left corner, the same frame as the saved
    // position.
    val gravity = Gravity.START or Gravity.TOP

    val params = WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)
    params.gravity = gravity
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // This overrides the TRANSLUCENT format given to the constructor.
    params.format = PixelFormat.RGBA_8888

    return params
}

/**
 * Unlike floatingParams, this leaves out NOT_FOCUSABLE and NOT_TOUCH_MODAL, so the window can take
 * focus and every touch, and no gravity is set.
 */
fun overlayViewParams(): WindowManager.LayoutParams {
    val type: Int
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        type = WindowManager.LayoutParams.TYPE_PHONE
    } else {
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    val flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

    val params = WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888

    return params
}

fun Context.open() : Boolean {
    val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN")
    // The application context is used so the broadcast does not depend on the calling activity's
    // lifetime.
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    return false
}

fun Context.close() {
    val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
}

fun Context.showClipboardFloating() {
    val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD")
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
}
