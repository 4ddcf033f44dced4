/*
 * Supplies a new Handler each time it is invoked as a function.
 */
package com.cylerex.overlay.view.menu

import android.os.Handler

private object HandlerProvider : Function0<Handler> {
    override fun invoke(): Handler {
        return Handler()
    }
}
