/*
 * Handles alert codes pushed to the container and ignores every code except 5000 and 5001. It
 * creates one AlertView and caches it on the container, shows it unless it is already visible,
 * then sends a local broadcast that names the variant shown.
 */
package com.cylerex.overlay.view

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.view.alert.AlertView
import io.reactivex.functions.Consumer

internal class FloatingContainerAlertConsumer(
    private val container: FloatingContainer
) : Consumer<Int> {

    override fun accept(type: Int?) {
        // A null code fails both comparisons and returns here as well.
        if (type != 5000 && type != 5001) {
            return
        }
        val view = container.mAlertView ?: AlertView.Builder()
            .setContext(container.context)
            .build().also { container.mAlertView = it }

        if (view.isShowing) {
            return
        }

        // 5000 maps to "part" and 5001 to "whole", and the same string goes to the view and to the
        // broadcast extra.
        val from = if (type == 5000) "part" else "whole"
        view.show(from)
        container.localBroadcastManager.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_ACCESS_SHOW").apply {
            putExtra("from", from)
        })
    }
}
