/*
 * Shares plain text through a system chooser started with a PendingIntent, so it can launch from a
 * non-activity context; returns true once sent and false when no activity is found.
 */
package com.cylerex.overlay.view.overlay

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

fun Context.pendingShare(text: String, subject: String= ""): Boolean {
    try {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        var intent = Intent.createChooser(shareIntent, null)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 100, so the new
        // extras take effect.
        val pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        pendingIntent.send()
        return true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
    return false
}
