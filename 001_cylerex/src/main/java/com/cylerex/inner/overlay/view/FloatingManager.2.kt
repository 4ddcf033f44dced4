package com.cylerex.inner.overlay.view

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.view.menu.getScreenHeight
import com.cylerex.inner.overlay.view.menu.getScreenWidth
import com.cylerex.inner.overlay.view.menu.isLandscape
import com.cylerex.inner.overlay.view.menu.sendAction
import com.cylerex.translate.kv.KeyValue
import com.zaz.translate.app.logEvent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Computes the default overlay position: the left edge, with the bubble vertically centered in the
 * screen height.
 */
fun Context.floatingDefaultPoint(): Point {
    var x: Int
    var y: Int
    // Default position: left edge, vertically centered
    val point = Point()
    var screenHeight = getScreenHeight()
    // From Android R onward, landscape uses the screen width as the height, so centering is
    // computed along the other axis.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (isLandscape()) {
            screenHeight = getScreenWidth()
        }
    }
    x = 0
    // Example: with a screen height of 2400 and a bubble of 180, y = (2400 - 180) / 2 = 1110.
    y = (screenHeight - floatingDefaultHeight()) / 2
    point[x] = y
    return point
}

/**
 * Width and height both come from the same dimension, so the bubble is square.
 */
fun Context.floatingDefaultWidth(): Int {
    return resources.getDimension(R.dimen.dp68).toInt()
}

fun Context.floatingDefaultHeight(): Int {
    return resources.getDimension(R.dimen.dp68).toInt()
}

/**
 * Does nothing under the monkey test tool, so random input cannot overwrite the saved position.
 * The x and y values are written in two separate edits.
 */
fun Context.floatingSavePosition(x: Int, y: Int) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_x", x)?.apply()
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_y", y)?.apply()
}

/**
 * Puts the bubble back at the default point and also saves that point, so the next launch starts
 * from it.
 */
fun Context.floatingResetDefaultPosition(): Point {
    val point = floatingDefaultPoint()
    floatingSavePosition(point.x, point.y)
    return point
}

/**
 * Like the position, the visibility flag is not saved during monkey runs.
 */
fun Context.floatingSaveVisibleState(visible: Boolean) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putBoolean("floating_visible", visible)?.apply()
}

/**
 * Builds window parameters for the floating bubble. The window never takes focus, so input to the
 * app below keeps working, and it is told about touches outside itself.
 */
fun floatingParams(): WindowManager.LayoutParams {
    // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; TYPE_PHONE is used
    // only on older releases.
    val type: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val flag: Int = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    // With the gravity set to top-start, the x and y of the layout parameters are offsets from the
    // top-left corner, the same coordinates that are saved.
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On Android R and later this replaces the short-edges mode set just above, so the window may
    // extend into the cutout on every edge.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    params.format = PixelFormat.RGBA_8888
    return params
}

/**
 * Same as floatingParams, except the cutout mode stays at short edges on every release.
 */
fun overlayViewParams(): WindowManager.LayoutParams {
    val type: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val flag: Int = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888
    return params
}

/**
 * Only broadcasts the open request and always returns false.
 */
fun Context.open(): Boolean {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN")
    )
    return false
}

fun Context.close() {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
    )
}

fun Context.showClipboardFloating() {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD")
    )
}

/**
 * The open broadcast is sent synchronously, so its receivers finish before the menu action is
 * sent.
 */
suspend fun Context.starMultiTranslate() {
    val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
    broadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
    broadcastManager.sendAction("ACTION_MENU_CLICK_TRANS_ALL")
    // Stops after opening if the accessibility service is not available.
    if (!requestAccessibilityService()) return
    // Waits 600 ms before sending state-machine message 160.
    delay(600)
    FloatingStateMachine.sendMessage(160)
}

fun Context.logEvent(eventId: String, params: HashMap<String, String> = HashMap()) {
    (applicationContext as? Application)?.logEvent(applicationContext, eventId, params)
}

/**
 * Reports true only if some process with this package name is at foreground importance. A null
 * process list gives false.
 */
suspend fun Context.isForeground(): Boolean {
    val manager: ActivityManager =
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var isForeground = false
    val appProcesses = manager.runningAppProcesses
    withContext(Dispatchers.IO) {
        if (appProcesses != null) {
            for (p in appProcesses) {
                if (p.processName == packageName) {
                    if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeground = true
                    }
                }
            }
        }
    }
    return isForeground
}
