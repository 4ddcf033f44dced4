/*
 * Holds the key, secret and optional callback passed to init, and checks them and two device
 * permissions before startGlobalTranslate starts the service. Nothing is thrown when a check
 * fails: each failure sends a negative code from GlobalTranslateApi to the callback and returns,
 * so with no callback set a failure goes unseen. getAppKey and getAppSecret use the same callback
 * path when their value was never set.
 */
package com.cylerex.open.global

import android.content.Context
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.tools.canDrawOverlays
import com.cylerex.overlay.tools.isAccessibilityEnabled

internal class ApiImpl {

    companion object {
        private const val ERROR_MSG_APP_KEY_SECRET =
                "Please call GlobalTranslateApi.init() first!"
        private const val ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE =
                "Please open android.permission.SYSTEM_ALERT_WINDOW first."
        private const val ERROR_MSG_PERMISSION_ACCESSIBILITY_DISABLE =
                "Please open android.permission.BIND_ACCESSIBILITY_SERVICE first."
    }

    private var mAppKey: String? = null
    private var mAppSecret: String? = null
    private var mICallback: ICallback? = null

    fun init(
            key: String,
            secret: String,
            callback: ICallback? = null
    ) {
        mAppKey = key
        mAppSecret = secret
        mICallback = callback
    }

    internal fun getAppKey(): String {
        val ak = mAppKey
        // Only null counts as missing here, so an empty key set by init is returned as-is, while
        // startGlobalTranslate rejects it.
        return if (ak == null) {
            callback(
                GlobalTranslateApi.ERROR_CODE_APP_KEY,
                ERROR_MSG_APP_KEY_SECRET
            )
            ""
        } else {
            ak
        }
    }

    internal fun getAppSecret(): String {
        val as0 = mAppSecret
        return if (as0 == null) {
            callback(
                GlobalTranslateApi.ERROR_CODE_APP_SECRET,
                ERROR_MSG_APP_KEY_SECRET
            )
            ""
        } else {
            as0
        }
    }

    internal fun callback(code: Int, message: String?) {
        mICallback?.callback(code, message)
    }

    /**
     * The checks run in a fixed order (key, secret, overlay, accessibility) and only the first
     * failure is reported. For example, with no key and no overlay permission, the callback
     * receives only ERROR_CODE_APP_KEY.
     */
    fun startGlobalTranslate(context: Context) {
        if (mAppKey.isNullOrEmpty()) {
            callback(
                GlobalTranslateApi.ERROR_CODE_APP_KEY,
                ERROR_MSG_APP_KEY_SECRET
            )
            return
        }

        if (mAppSecret.isNullOrEmpty()) {
            callback(
                GlobalTranslateApi.ERROR_CODE_APP_SECRET,
                ERROR_MSG_APP_KEY_SECRET
            )
            return
        }

        if (!canDrawOverlays(context)) {
            callback(
                GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE,
                ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE
            )
            return
        }
        if (!isAccessibilityEnabled(context)) {
            callback(
                GlobalTranslateApi.ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE,
                ERROR_MSG_PERMISSION_ACCESSIBILITY_DISABLE
            )
            return
        }
        AccessService.startServiceForStartMultiNodes(context)
    }

    fun destroy() {
        // Only the callback is cleared, so key and secret stay set and any later failures are not
        // reported.
        mICallback = null
    }
}
