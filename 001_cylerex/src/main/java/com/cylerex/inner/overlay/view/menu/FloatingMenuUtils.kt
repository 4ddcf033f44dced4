package com.cylerex.inner.overlay.view.menu

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Display.getSize gives the app's display area in pixels, which can leave out the system bars.
 */
fun Context.getSize(): Point {
  val outSize = Point()
  (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(outSize)
  return outSize
}

/**
 * Screen size in px; from Android R on, landscape reports the portrait width and height (the
 * callers swap them back).
 */
fun Context.getScreenWidth(): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape()) getSize().y else getSize().x

fun Context.getScreenHeight(): Int =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape()) getSize().x else getSize().y

fun Context.isLandscape(): Boolean =
  resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Starts an activity of this app for the action through a PendingIntent.
 */
internal fun Context.pendingStartActivity(action: String) {
  val intent = Intent(action)
  // NEW_TASK is required when starting an activity from a non-activity context.
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  // Limits resolution to this app's own package.
  intent.setPackage(packageName)
  // Calls with the same action reuse one PendingIntent, updated in place.
  val pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
  pendingIntent.send()
}

/**
 * Sends an in-process broadcast carrying only the action.
 */
fun LocalBroadcastManager.sendAction(action: String) {
  sendBroadcast(Intent(action))
}
