/*
 * Context and LocalBroadcastManager extensions that read the default display's size, build an
 * activity PendingIntent for an action limited to this app's package, and broadcast a bare action
 * locally.
 */
package com.cylerex.overlay.view.menu

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun Context.getSize(): Point {
    val outSize = Point()
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    // The display writes its size into outSize instead of returning a new Point.
    display.getSize(outSize)
    return outSize
}

private fun Context.pendingStartActivity(action: String) {
    val intent = Intent(action)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setPackage(packageName)
    PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

fun LocalBroadcastManager.sendAction(action: String) {
    sendBroadcast(Intent(action))
}
