/*
 * Holds an app key, secret, optional result callback and a source and target language pair, and
 * starts the overlay accessibility service only once those settings and permissions allow it. init
 * must run before startGlobalTranslate, which checks key, secret, overlay permission and
 * accessibility in that order. It reports the first failure as a negative code through the
 * callback and returns without starting anything. destroy drops only the callback, so later
 * failures go unreported while key, secret and languages stay set.
 */
package com.cylerex.open.global

import android.content.Context
import android.util.Log
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.tools.canDrawOverlays

class ApiImpl {

    private var mICallback: ICallback? = null
    private var mAppKey: String? = null
    private var mAppSecret: String? = null
    private var mSourceLanguage: String? = null
    private var mTargetLanguage: String? = null

    fun init(key: String, secret: String, callback: ICallback? = null) {
        mAppKey = key
        mAppSecret = secret
        mICallback = callback
    }

    /**
     * Logs an error and returns a placeholder string when init has not set a key; an empty key is
     * returned unchanged.
     */
    internal fun getAppKey(): String {
        val key = mAppKey
        if (key == null) {
            Log.e("Dev_Test", "getAppKey")
            return "YOUR_APP_KEY"
        }
        return key
    }

    internal fun getAppSecret(): String {
        val secret = mAppSecret
        if (secret == null) {
            Log.e("Dev_Test", "getAppSecret")
            return "YOUR_APP_SECRET"
        }
        return secret
    }

    internal fun callback(code: Int, message: String?) {
        mICallback?.callback(code, message)
    }

    /**
     * Codes are -102 for a missing key, -103 for a missing secret, -100 without overlay permission
     * and -101 with accessibility off; an empty key or secret counts as missing here.
     */
    fun startGlobalTranslate(context: Context) {
        if (mAppKey.isNullOrEmpty()) {
            callback(-102, ERROR_MSG_APP_KEY_SECRET)
            return
        }
        if (mAppSecret.isNullOrEmpty()) {
            callback(-103, ERROR_MSG_APP_KEY_SECRET)
            return
        }
        if (!canDrawOverlays(context)) {
            callback(
                -100,
                ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE
            )
            return
        }
        if (!com.cylerex.overlay.tools.isAccessibilityEnabled(context)) {
            callback(
                -101,
                ERROR_MSG_PERMISSION_ACCESSIBILITY_DISABLE
            )
            return
        }
        AccessService.startServiceForStartMultiNodes(context)
    }

    fun setLanguage(sourceLanguage: String? = null, targetLanguage: String? = null) {
        mSourceLanguage = sourceLanguage
        mTargetLanguage = targetLanguage
    }

    fun getSourceLanguage() = mSourceLanguage

    fun getTargetLanguage() = mTargetLanguage

    fun destroy() {
        mICallback = null
    }

    companion object {
        private const val ERROR_MSG_APP_KEY_SECRET = "Please call GlobalTranslateApi.init() first!"
        private const val ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE =
            "Please open android.permission.SYSTEM_ALERT_WINDOW first."
        private const val ERROR_MSG_PERMISSION_ACCESSIBILITY_DISABLE =
            "Please open android.permission.BIND_ACCESSIBILITY_SERVICE first."
    }

    fun isAccessibilityEnabled(context: Context) = com.cylerex.overlay.tools.isAccessibilityEnabled(context)

}
