/*
 * Routes system broadcasts to the container: closing system dialogs or the screen turning off
 * removes views, and configuration changes are passed on.
 */
package com.cylerex.overlay.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class FloatingContainerBroadcastReceiver(private val container: FloatingContainer) :
    BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action matches no branch and is ignored.
        when (intent?.action) {
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                container.removeContentView()
                container.removeRectView()
            }

            Intent.ACTION_SCREEN_OFF -> {
                container.removeContentView()
            }

            Intent.ACTION_CONFIGURATION_CHANGED -> {
                container.onConfigurationChanged()
            }
        }
    }
}
