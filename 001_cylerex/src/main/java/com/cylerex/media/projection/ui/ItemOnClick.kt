/*
 * A click handler that does nothing when invoked, shared as one object.
 */
package com.cylerex.media.projection.ui

object ItemOnClick : () -> Unit {

    override fun invoke() {}
}
