package com.cylerex.overlay.service

/**
 * Prints the stack trace of the received error.
 */
internal object DisposePrintStackTrace : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Errors are only logged, so the subscriber keeps running instead of crashing.
        error.printStackTrace()
    }
}
