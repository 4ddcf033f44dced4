/*
 * Bound service that other apps reach through the binding helpers. onBind reads the caller's key,
 * secret and package from the intent. It initialises GlobalTranslateApi with them, then returns an
 * OverlayBinder tied to that caller package.
 */
package com.cylerex.inner.overlay.aidl

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.cylerex.inner.overlay.Log
import com.cylerex.open.global.GlobalTranslateApi

/**
 * Aidl service
 */
internal class FullTranslateService : Service() {

    override fun onBind(intent: Intent?): IBinder {
        // Missing key or secret extras become empty strings, while a missing referrener stays
        // null.
        val callerAppKey = intent?.getStringExtra("app_key") ?: ""
        val callerAppSecret = intent?.getStringExtra("app_secret") ?: ""
        val pkg = intent?.getStringExtra("referrener")
        GlobalTranslateApi.init(callerAppKey, callerAppSecret)
        GlobalTranslateApi.impl?.apply {
            resetAppKey(callerAppKey, callerAppSecret)
            fromAidl(applicationContext, pkg)
        }
        Log.e("AIDLService", "onBind, pkg:$pkg")
        return OverlayBinder(applicationContext, pkg)
    }

}
