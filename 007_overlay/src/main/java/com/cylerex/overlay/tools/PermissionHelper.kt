/*
 * Extension helpers for the overlay and accessibility permissions. canDrawOverlays uses the
 * platform check on API 23 and above. Below that, it falls back to a reflective AppOpsManager
 * checkOp call on XiaoMi devices and otherwise assumes the permission is granted. The reflective
 * path also reports granted whenever the lookup or invocation fails.
 */
package com.cylerex.overlay.tools

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.lang.reflect.Method

fun Context.canDrawOverlays(): Boolean {
    return if (Build.VERSION.SDK_INT >= 23) {
        Settings.canDrawOverlays(applicationContext)
    } else if (isXiaoMi()) {
        return xiaoMiAlertWindowAllowed(applicationContext)
    } else {
        true
    }
}


/**
 * Opens the system accessibility settings. The new-task flag lets a non-Activity context start it,
 * and any failure is only printed.
 */
fun Context.requestAccessPermission() {
    try {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
    } catch (e: Exception){
        e.printStackTrace()
    }
}

/**
 * Delegates to the AccessibilityManager-based check rather than the secure-setting parse.
 */
fun Context.isAccessibilityEnabled():Boolean{
    return isAccessibilitySettingsOn(this.applicationContext)
}


private fun isXiaoMi(): Boolean =
    "XiaoMi".equals(Build.MANUFACTURER, true)

private fun xiaoMiAlertWindowAllowed(context: Context): Boolean {
    try {
        val mAppOpsService = context.getSystemService(Context.APP_OPS_SERVICE)
            ?: return true
        val mCheckOpMethod: Method = mAppOpsService.javaClass.getMethod(
            "checkOp",
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            String::class.java
        )

        return invokeCheckOp(
            context,
            mCheckOpMethod,
            mAppOpsService
        )
    } catch (e: Exception) {
        Log.e("PermissionHelper", "isAlertWindowAllowed exception", e)
        return true
    }
}
private fun invokeCheckOp(
    context: Context,
    method: Method,
    appOpsService: Any
): Boolean {
    try {
        val mode = method.invoke(
            appOpsService,
            24, // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
            Binder.getCallingUid(),
            context.packageName
        )
            ?: return true
        return mode as Int == 0 // AppOpsManager.MODE_ALLOWED
    } catch (e: Exception){
        Log.i("PermissionHelper", "invokeCheckOp exception ", e)
    }
    return true
}
