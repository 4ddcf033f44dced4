/*
 * Receives the boolean outcome of a cross-process translation request.
 */
package com.cylerex.overlay.aidl

interface IFunCallback {
    fun result(success: Boolean)
}
