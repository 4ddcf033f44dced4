/*
 * Minimal service whose onBind returns a plain Binder, so binding clients get only connection
 * callbacks and no methods to call.
 */
package com.cylerex.inner.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class FloatingService : Service() {


    companion object {
        private const val SERVICE_ID = 100
    }

    override fun onBind(intent: Intent): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
    }


}
