package com.cylerex.inner.overlay.view

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.tools.isAccessibilityEnabled

const val PREFER_KEY_TRANSLATE_STYLE = "key_translate_style"
private const val EVENT_KEY_FLOATING_ACTION_DOWN = "FL_action_down"

/**
 * Returns true only when accessibility is already on; otherwise asks for it by local broadcast and
 * returns false without waiting for the user.
 */
suspend fun Context.requestAccessibilityService(): Boolean {
    return if (!isAccessibilityEnabled(this)) {
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("action_broadcast_request_accessibility"))
        false
    } else {
        true
    }
}
