package com.cylerex.overlay.service

/**
 * Prints the stack trace of the received error.
 */
internal object MultiNodePrintStackTrace : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Errors are only logged; the node stream ends without crashing the caller.
        error.printStackTrace()
    }
}
