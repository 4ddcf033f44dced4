/*
 * Answers whether the app may draw overlays and whether its accessibility service is active. From
 * Android M onward the platform overlay check decides. Below M, on devices whose manufacturer
 * matches isXiaoMi, the reflective checkOp call on the "appops" service decides, and any other
 * pre-M device counts as allowed. Every failure on the reflective path resolves to true.
 */
package com.cylerex.overlay.tools

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cylerex.overlay.service.AccessService
import java.lang.reflect.Method

/** Check if this app has permission to draw overlays. */
fun Context.canDrawOverlays(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(applicationContext)
    } else if (isXiaoMi()) {
        xiaoMiAlertWindowAllowed(applicationContext)
    } else {
        true
    }
}

fun Context.isAccessibilityEnabled(): Boolean {
    // Both must hold: the AccessService flag and an entry of package/canonical class name in the
    // enabled-services setting.
    return AccessService.isAccessibilityServiceRun() && isAccessibilitySettingsOn(applicationContext)
}

private fun isXiaoMi() = "XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)

private const val TAG = "PermissionHelper"

private fun xiaoMiAlertWindowAllowed(context: Context): Boolean {
    try {
        val opsService = context.getSystemService("appops") ?: return true
        val localClass: Class<*> = opsService.javaClass
        val paramsClass = arrayOf(
            Integer.TYPE, Integer.TYPE, String::class.java
        )
        val method = localClass.getMethod("checkOp", *paramsClass)
        return invokeCheckOp(context, method, opsService)
    } catch (e: Exception) {
        Log.e(TAG, "isAlertWindowAllowed exception", e)
        return true
    }
}

private fun invokeCheckOp(
    context: Context,
    method: Method,
    appOpsService: Any
): Boolean {
    try {
        // if no value exists, most likely permission is granted
        val paramsValues = arrayOf(24, Binder.getCallingUid(), context.packageName)
        val result = method.invoke(appOpsService, *paramsValues)
        // A null result counts as allowed. Otherwise only MODE_ALLOWED (0) gives true, and any
        // other mode gives false.
        return result == null || result as Int == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        Log.i(TAG, "invokeCheckOp exception ", e)
    }
    return true
}
