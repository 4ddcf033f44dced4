/*
 * Defines the action and extra keys that the service's onStartCommand matches on, plus Context
 * helpers that build explicit intents for those actions and deliver them with startService. The
 * start helper forwards the consent result, and the stop helper uses stopService, which leads to
 * the service's onDestroy teardown.
 */
@file:JvmName("MediaProjectionServiceKt")

package com.cylerex.media.projection

import android.content.Context
import android.content.Intent

internal const val NOTIFICATION_ID = 100

internal const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"

internal const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"

internal const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"

const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"

const val ACTION_DETECT_TEXT_START = "action_detect_text_start"

internal const val EXTRA_RESULT_CODE = "result_code"

internal const val EXTRA_DATA = "data"

const val EXTRA_X = "position_x"

const val EXTRA_Y = "position_y"


/**
 * Expects the result code and data intent from the system screen-capture consent screen, which the
 * service reads back under the same extra keys.
 */
fun Context.startMediaProjectionService(resultCode: Int, data: Intent) {
  val intent = Intent(this, MediaProjectionService::class.java)
  intent.action = ACTION_START_MEDIA_PROJECTION
  intent.putExtra(EXTRA_DATA, data)
  intent.putExtra(EXTRA_RESULT_CODE, resultCode)
  intent.setPackage(packageName)
  startService(intent)
}

fun Context.stopMediaProjectionService() {
  stopService(
    Intent(this, MediaProjectionService::class.java)
  )
}

/**
 * The service ignores this when no projection has been set up yet or no new frame is available.
 */
fun Context.startCaptureSnapshot() {
  val intent = Intent(this, MediaProjectionService::class.java)
  intent.action = ACTION_CAPTURE_SNAPSHOT
  intent.setPackage(packageName)
  startService(intent)
}

/**
 * The service currently takes no action for this intent.
 */
fun Context.startRemoveOverlay() {
  val intent = Intent(this, MediaProjectionService::class.java)
  intent.action = ACTION_REMOVE_OVERLAY
  intent.setPackage(packageName)
  startService(intent)
}

fun Context.stopDetectText() {
  val intent = Intent(this, MediaProjectionService::class.java)
  intent.action = ACTION_DETECT_TEXT_STOP
  intent.setPackage(packageName)
  startService(intent)
}
