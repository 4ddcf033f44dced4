/*
 * Supplies the container's floatRectInScreen as a new one-element list on each call.
 */
package com.cylerex.overlay.view

import android.graphics.Rect

internal class FloatingContainerFloatRectInScreenList(private val container: FloatingContainer) : () -> ArrayList<Rect>{

    override fun invoke(): ArrayList<Rect> {
        return arrayListOf(container.floatRectInScreen)
    }
}
