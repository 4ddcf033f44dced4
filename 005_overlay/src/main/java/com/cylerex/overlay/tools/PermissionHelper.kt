/*
 * Answers whether the app may draw overlays and whether its accessibility service is active. From
 * API 23 on, canDrawOverlays uses the platform check. Below that, only devices whose manufacturer
 * string matches isXiaoMi get a reflective AppOps checkOp call, and every other device is assumed
 * allowed. Each failure along the reflective path resolves to allowed.
 */
package com.cylerex.overlay.tools

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cylerex.overlay.service.AccessService
import java.lang.reflect.Method

/**
 * 权限帮助类
 */

fun canDrawOverlays(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(context)
    } else {
        if (isXiaoMi()) {
            xiaoMiAlertWindowAllowed(context)
        } else {
            true
        }
    }

}


fun isAccessibilityEnabled(context: Context): Boolean {
    // Both conditions must hold; && skips the settings read when the service does not report
    // itself running.
    return AccessService.isAccessibilityServiceRun() && isAccessibilitySettingsOn(context)
}

private fun isXiaoMi(): Boolean {
    return Build.MANUFACTURER.equals("XiaoMi", ignoreCase = true)
}

private fun xiaoMiAlertWindowAllowed(context: Context): Boolean {
    var result = true
    try {
        // Without an appops service there is nothing to ask, so the overlay counts as allowed.
        val mAppOpsService = context.getSystemService("appops") ?: return true
        val localClass: Class<*> = mAppOpsService.javaClass
        val paramsClass = arrayOf<Class<*>>(
            Int::class.javaPrimitiveType!!,
            Int::class.javaPrimitiveType!!,
            String::class.java
        )
        val mCheckOpMethod: Method = localClass.getMethod(
            "checkOp", *paramsClass
        )
        result = invokeCheckOp(context, mCheckOpMethod, mAppOpsService)
    } catch (e: Exception) {
        Log.e("PermissionHelper", "isAlertWindowAllowed exception", e)
    }

    return result
}

private fun invokeCheckOp(
    context: Context,
    method: Method,
    appOpsService: Any
): Boolean {
    try {
        val paramsValues = arrayOf(
            24,
            Binder.getCallingUid(), context.packageName
        )
        val result = method.invoke(appOpsService, *paramsValues)
        // checkOp returns an Int mode where 0 means allowed, so any other mode gives false; a null
        // result or an exception falls through to true.
        result?.let { return it as Int == 0 }
    } catch (e: Exception) {
        Log.i("PermissionHelper", "invokeCheckOp exception ", e)
    }
    return true
}
