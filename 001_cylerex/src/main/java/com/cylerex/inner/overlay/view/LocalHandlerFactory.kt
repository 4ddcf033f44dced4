/*
 * Supplies a LocalHandler for the container, and each call creates and starts a new HandlerThread.
 */
package com.cylerex.inner.overlay.view

import android.os.HandlerThread

internal class LocalHandlerFactory(
    private val container: FloatingContainer
) : kotlin.jvm.functions.Function0<FloatingContainer.LocalHandler> {
    override fun invoke(): FloatingContainer.LocalHandler {
        val handlerThread = HandlerThread("Floating").apply {
            // The thread is started first so that the looper passed below exists.
            start()
        }
        return FloatingContainer.LocalHandler(
            handlerThread.looper,
            container
        )
    }
}
