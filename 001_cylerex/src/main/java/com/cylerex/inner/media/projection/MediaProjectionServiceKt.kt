/*
 * Lets callers start, stop and command MediaProjectionService as Context extensions. Each builds
 * an explicit intent carrying one of the action strings or extra keys declared here, which
 * onStartCommand matches.
 */
@file:JvmName("MediaProjectionServiceKt")

package com.cylerex.inner.media.projection

import android.content.Context
import android.content.Intent

const val ACTION_START_MEDIA_PROJECTION = "action_start_media_projection"
const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"
const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"
const val EXTRA_RESULT_CODE = "result_code"
const val EXTRA_DATA = "data"
/**
 * Used both by startForeground and by the cancel in onDestroy.
 */
const val NOTIFICATION_ID = 100
const val EXTRA_X = "position_x"
const val EXTRA_Y = "position_y"

/**
 * data is the consent result Intent. The service reads resultCode with a default of 0.
 */
fun Context.startMediaProjectionService(resultCode: Int, data: Intent?) {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = ACTION_START_MEDIA_PROJECTION
        putExtra(EXTRA_DATA, data)
        putExtra(EXTRA_RESULT_CODE, resultCode)
        setPackage(packageName)
    }
    startService(intent)
}

/**
 * Stopping the service runs onDestroy, which tears the projection down.
 */
fun Context.stopMediaProjectionService() {
    val intent = Intent(this, MediaProjectionService::class.java)
    stopService(intent)
}

fun Context.startCaptureSnapshot() {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = ACTION_CAPTURE_SNAPSHOT
        setPackage(packageName)
    }
    startService(intent)
}

fun Context.startRemoveOverlay() {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = ACTION_REMOVE_OVERLAY
        setPackage(packageName)
    }
    startService(intent)
}

fun Context.stopDetectText() {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = ACTION_DETECT_TEXT_STOP
        setPackage(packageName)
    }
    startService(intent)
}

/**
 * Returns the system status_bar_height dimension in pixels, truncated, so 63.0 becomes 63. If the
 * name is not found, getIdentifier returns 0 and getDimension throws Resources.NotFoundException.
 */
fun Context.statusBarHeight(): Int {
    val resourceId = this.resources
        .getIdentifier("status_bar_height", "dimen", "android")
    return this.resources.getDimension(resourceId)
        .toInt()
}
