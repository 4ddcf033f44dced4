/*
 * Creates a new FirstGeneralOverlayView on the container's context each time it is invoked.
 */
package com.cylerex.overlay.view

import com.cylerex.overlay.view.overlay.FirstGeneralOverlayView

internal class FloatingContainerFirstOverlayFactory(
    private val container: FloatingContainer
) : (() -> FirstGeneralOverlayView) {

    override fun invoke(): FirstGeneralOverlayView {
        return FirstGeneralOverlayView(context = container.context)
    }
}
