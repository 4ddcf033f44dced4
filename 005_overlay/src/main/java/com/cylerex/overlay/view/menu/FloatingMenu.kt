package com.cylerex.overlay.view.menu

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun Context.getSize(): Point {
  val outSize = Point()
  (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(outSize)
  return outSize
}

internal fun Context.pendingStartActivity(action: String) {
  val intent = Intent(action)
  // NEW_TASK is required when starting an activity from a non-activity context.
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  intent.setPackage(packageName)
  // Calls with the same action reuse one PendingIntent, updated in place.
  val pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
  pendingIntent.send()
}

fun LocalBroadcastManager.sendAction(action: String) {
  sendBroadcast(Intent(action))
}
