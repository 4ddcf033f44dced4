/*
 * A bare Android service: binding returns a plain Binder that exposes no methods, and creation
 * only runs the base setup.
 */
package com.cylerex.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class FloatingService : Service() {

    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
    }
    companion object {
        private const val SERVICE_ID = 100
    }
}
