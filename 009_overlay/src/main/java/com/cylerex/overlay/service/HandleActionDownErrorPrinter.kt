/*
 * Error callback that only prints each received throwable's stack trace.
 */
package com.cylerex.overlay.service

internal object HandleActionDownErrorPrinter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()

    }
}
