/*
 * Gives any Context its window's display size as a Point, and lets a LocalBroadcastManager send a
 * broadcast that carries only an action string.
 */
package com.cylerex.overlay.view.menu

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * @description: overlay common method
 */

fun Context.getSize(): Point {
    // A new Point is filled on each call, so callers never share or overwrite one result.
    val point = Point()
    (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point)
    return point
}

private fun Context.pendingStartActivity(action: String) {
    val intent = Intent(action)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setPackage(packageName)
    PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
}

internal fun LocalBroadcastManager.sendAction(action: String) {
    val intent = Intent(action)
    sendBroadcast(intent)
}
