/*
 * Listener that ApiImpl calls with an error code and message.
 */
package com.cylerex.open.global

interface ICallback {
    fun callback(code: Int, message: String?)
}
