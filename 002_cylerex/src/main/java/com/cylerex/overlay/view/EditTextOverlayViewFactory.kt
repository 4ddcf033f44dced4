/*
 * Supplies a new EditTextOverlayView on each call, built from the container's context and its
 * shared localHandler.
 */
package com.cylerex.overlay.view

import com.cylerex.overlay.view.overlay.EditTextOverlayView

class EditTextOverlayViewFactory(
    private val container: FloatingContainer
) : kotlin.jvm.functions.Function0<EditTextOverlayView> {
    override fun invoke(): EditTextOverlayView {
        return EditTextOverlayView(container.context, container.localHandler)
    }
}
