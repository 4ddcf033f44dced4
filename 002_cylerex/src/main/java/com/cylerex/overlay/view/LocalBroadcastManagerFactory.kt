/*
 * Returns the LocalBroadcastManager for the container's context, and getInstance hands back the
 * same shared instance each time.
 */
package com.cylerex.overlay.view

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class LocalBroadcastManagerFactory(
    private val container: FloatingContainer
) : kotlin.jvm.functions.Function0<LocalBroadcastManager> {
    override fun invoke(): LocalBroadcastManager {
        return LocalBroadcastManager.getInstance(container.context)
    }
}
