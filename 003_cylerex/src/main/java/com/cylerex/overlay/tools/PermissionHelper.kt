/*
 * Answers two permission questions: whether the app may draw overlays and whether its
 * accessibility service is active. The overlay check uses the platform API on newer releases,
 * falls back to a reflective AppOps query on one manufacturer's older devices, and otherwise
 * assumes permission.
 */
package com.cylerex.overlay.tools

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cylerex.overlay.service.AccessService
import java.lang.reflect.Method

fun Context.canDrawOverlays() : Boolean{
    // From API 23 the platform check is used; below that, only devices matching isXiaoMi are
    // queried and all others count as allowed.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(applicationContext)
    } else if (isXiaoMi()) {
        xiaoMiAlertWindowAllowed(applicationContext)
    } else {
        true
    }
}

fun Context.isAccessibilityEnabled() : Boolean{
    // Both must hold: the service reports itself running and the secure settings list it as
    // enabled.
    return if(
        AccessService.isAccessibilityServiceRun()
        &&
        isAccessibilitySettingsOn(applicationContext)
    ){
        true
    }else{
        false
    }
}

//小米权限检测
private fun isXiaoMi() : Boolean {
    return Build.MANUFACTURER.equals("XiaoMi", ignoreCase = true)
}
private fun xiaoMiAlertWindowAllowed(context: Context) : Boolean {
    try {
        // With no AppOps service available, the window is treated as allowed.
        val mAppOpsService = context.getSystemService(Context.APPOPS_SERVICE) ?: return true
        val localClass: Class<*> = mAppOpsService.javaClass
        val paramsClass = arrayOf(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        // Looks up checkOp(int, int, String) by reflection; if it is absent, the exception is
        // logged and the result is true.
        val mCheckOpMethod = localClass.getMethod("checkOp", *paramsClass)
        return invokeCheckOp(context,mCheckOpMethod , mAppOpsService)
    } catch (e: Exception) {
        Log.e("PermissionHelper","isAlertWindowAllowed exception", e)
    }
    return true
}

@Suppress("ReturnCount")
private fun invokeCheckOp(context: Context, mCheckOpMethod : Method, mAppOpsService : Any) : Boolean {
    try {
        val MODE_ALLOWED = 0
        // Arguments are op code 24, the caller's uid and this package name, matching the checkOp
        // signature looked up above.
        val paramsValues = arrayOf<Any?>(24, Binder.getCallingUid(), context.packageName)
        val result = mCheckOpMethod.invoke(mAppOpsService, *paramsValues )
                ?: return true
        // Only mode 0 counts as allowed; any other returned mode gives false, while a null result
        // or an exception gives true.
        return result as Int == MODE_ALLOWED
    } catch (e: Exception) {
        Log.i("PermissionHelper","invokeCheckOp exception ", e)
    }
    return true
}
