/*
 * Bound service that returns a fresh plain Binder from every onBind and adds nothing to the base
 * onCreate.
 */
package com.cylerex.overlay.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class FloatingService : Service() {
    companion object {
        private const val SERVICE_ID = 100
    }

    override fun onBind(intent: Intent): IBinder {
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
    }



}
