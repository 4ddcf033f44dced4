/*
 * Creates a new Handler on each call, bound to the calling thread's Looper.
 */
package com.cylerex.overlay.view.menu

import android.os.Handler

internal object MenuHandlerFactory : () -> Handler {
  override fun invoke(): Handler {
    return Handler()
  }
}
