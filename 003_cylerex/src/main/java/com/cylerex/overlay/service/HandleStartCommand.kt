/*
 * Routes an intent sent to AccessService to the handler for its action string.
 */
package com.cylerex.overlay.service

import android.content.Intent

private suspend fun AccessService.handleStartCommand(intent: Intent?) {
    // A null intent or an unknown action matches no branch and does nothing; only ACTION_POINT
    // passes the intent on.
    when (intent?.action) {
        "com.cylerex.overlay.core.AccessService#ACTION_DOWN" -> {
            handleActionDown()
        }
        "com.cylerex.overlay.core.AccessService#ACTION_POINT" -> {
            handleActionPoint(intent)
        }
        "com.cylerex.overlay.core.AccessService#ACTION_NODES_START" -> {
            handleActionStartSingleMultiNode()
        }
        "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP" -> {
            handleActionStopMultiNode()
        }
    }
}
