/*
 * Supplies a new GeneralOverlayView bound to the container's context on each call, with no
 * handler.
 */
package com.cylerex.overlay.view

import com.cylerex.overlay.view.overlay.GeneralOverlayView

class GeneralOverlayViewFactory(
    private val container: FloatingContainer
) : kotlin.jvm.functions.Function0<GeneralOverlayView> {
    override fun invoke(): GeneralOverlayView {
        return GeneralOverlayView(container.context)
    }
}
