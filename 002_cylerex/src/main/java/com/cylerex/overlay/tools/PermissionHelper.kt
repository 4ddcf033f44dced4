package com.cylerex.overlay.tools

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.lang.reflect.Method

/**
 * From M onward the platform check decides. Below M only Xiaomi devices are checked, and all
 * others count as allowed.
 */
fun Context.canDrawOverlays(): Boolean {
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> Settings.canDrawOverlays(
            applicationContext
        )
        isXiaoMi() -> xiaoMiAlertWindowAllowed(applicationContext)
        else -> true
    }
}

val Context.isAccessibilityEnabled:Boolean get() = isAccessibilitySettingsOn(applicationContext)

fun Context.requestAccessPermission() {
    try {
        val accessibilityIntent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
        accessibilityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(accessibilityIntent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

private fun isXiaoMi(): Boolean {
    return  Build.MANUFACTURER.equals("XiaoMi", ignoreCase = true)
}

/**
 * check app  permission to force skip to permission setting
 * @param context context
 * @return {true} only when xiaomi  allowed  draw alert window,
 * otherwise always return {true} as default
 */
private fun xiaoMiAlertWindowAllowed(context: Context): Boolean {
    try {
        // Every failure path returns true, so an unreadable state never reports the permission as
        // denied.
        val appOpsService = context.getSystemService("appops") ?: return true
        val appOpsClass: Class<*> = appOpsService.javaClass
        val paramsClass = arrayOf(
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java
        )
        // checkOp(int, int, String) is found by reflection. If it is missing, the exception is
        // caught and the result is true.
        val checkOpMethod = appOpsClass.getMethod("checkOp", *paramsClass)
        return invokeCheckOp(context, checkOpMethod, appOpsService)
    } catch (e: Exception) {
        Log.e("PermissionHelper", "isAlertWindowAllowed exception", e)
    }
    return true
}

private fun invokeCheckOp(context: Context, method: Method, appOpsService: Any): Boolean {
    try {
        // Outside a binder transaction, getCallingUid returns this process's own uid.
        val paramsValues = arrayOf(24 /* op: OP_SYSTEM_ALERT_WINDOW */, Binder.getCallingUid(), context.packageName)
        val result = method.invoke(appOpsService, *paramsValues)
        // Only MODE_ALLOWED counts as granted. A null result falls through to true.
        if (null != result) return result as Int == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        Log.i("PermissionHelper", "invokeCheckOp exception ", e)
    }
    return true
}
