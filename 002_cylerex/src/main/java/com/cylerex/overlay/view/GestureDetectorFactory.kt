/*
 * Builds a GestureDetector on the container's context that reports recognized gestures to the
 * container's onGestureListener.
 */
package com.cylerex.overlay.view

import android.view.GestureDetector

class GestureDetectorFactory(
    private val container: FloatingContainer
) : kotlin.jvm.functions.Function0<android.view.GestureDetector> {
    override fun invoke(): GestureDetector {
        return android.view.GestureDetector(
            container.context,
            container.onGestureListener
        )
    }
}
