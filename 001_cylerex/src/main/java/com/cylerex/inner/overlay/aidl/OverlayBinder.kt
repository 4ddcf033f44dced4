/*
 * Serves overlay AIDL calls in the app that hosts FullTranslateService. Permission queries are
 * answered from this app's own state. Start, stop, language and callback requests are forwarded to
 * GlobalTranslateApi. fromPackage is the package named in the binding intent, and the
 * screen-capture check verifies it against the real caller uid.
 */
package com.cylerex.inner.overlay.aidl

import android.content.Context
import android.os.Binder
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.tools.canDrawOverlays
import com.cylerex.inner.overlay.tools.isAccessibilityEnabled
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.aidl.IOverlayAidlInterface

/**
 * Binder exposing the overlay AIDL interface
 */
internal class OverlayBinder(private val context: Context, private val fromPackage: String? = null) : IOverlayAidlInterface.Stub() {

    override fun isFloatPermissionReady(): Boolean {
        return context.canDrawOverlays().also {
            Log.i("AIDLService", "isFloatPermissionReady:$it")
        }
    }

    override fun isAccessibilyPermissionReady(): Boolean {
        return context.isAccessibilityEnabled().also {
            Log.i("AIDLService", "isAccessibilyPermissionReady:$it")
        }
    }

    override fun isScreenShotPermissionReady(): Boolean {
        // True while capture is already recording, or when the named package is whitelisted and
        // belongs to the calling uid; a caller that is not whitelisted gets false unless recording
        // is under way.
        return (fromPackage != null && fromPackage.isNotEmpty() && PkgList.screenShotWhiteList.contains(fromPackage)
                && isCallingPackage(fromPackage))
                || MediaProjectionService.isRecording()
    }

    private fun isCallingPackage(pkg: String): Boolean {
        // getCallingUid identifies the remote caller only during an incoming binder call; a null
        // package list gives false.
        val packages = context.packageManager.getPackagesForUid(Binder.getCallingUid()) ?: return false
        return packages.contains(pkg)
    }

    override fun startFullTranslate(): Boolean {
        Log.i("AIDLService", "startFullTranslate:")
        // Returns true without waiting for the start to succeed.
        GlobalTranslateApi.startGlobalTranslate(context)
        return true
    }

    override fun stopFullTranslate(): Boolean {
        Log.i("AIDLService", "startFullTranslate:")
        GlobalTranslateApi.stopGlobalTranslate(context)
        // Stopping also calls destroy; onBind calls init again on the next binding.
        GlobalTranslateApi.destroy()
        return true
    }

    override fun setLanguageTag(sourceLanguageTag: String?, targetLanguageTag: String?) {
        Log.i("AIDLService", "setLanguageTag: sourceLanguageTag:$sourceLanguageTag, targetLanguageTag:$targetLanguageTag")
        GlobalTranslateApi.setLanguageTag(sourceLanguageTag, targetLanguageTag)
    }

    override fun callback(code: Int, message: String?) {
        Log.i("AIDLService", "callback:code:$code, message:$message")
        GlobalTranslateApi.callback(code, message)
    }

}
