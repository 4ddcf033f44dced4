/*
 * Error callback whose only action is printing the throwable's stack trace.
 */
package com.cylerex.overlay.service

internal object HandleActionStartMultiNodeErrorPrinter : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()

    }
}
