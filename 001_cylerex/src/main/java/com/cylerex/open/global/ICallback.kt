/*
 * Receives a status code and an optional message from the translation feature.
 */
package com.cylerex.open.global

import androidx.annotation.Keep

@Keep
interface ICallback {
    @Keep
    fun callback(code: Int, message: String?)
}
