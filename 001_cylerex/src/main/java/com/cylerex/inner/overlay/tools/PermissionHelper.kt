package com.cylerex.inner.overlay.tools

import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.service.AccessService
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * tool to check if user allow this app Draw over apps
 *
 * @return true if this app can draw over other apps
 */
suspend fun Context.canDrawOverlaysSuspend(): Boolean =
    withContext(Dispatchers.IO) {
      // From M onward the platform API is used; below M only Xiaomi devices are checked and the
      // rest are assumed allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(applicationContext)
      } else if (isXiaoMi()) { //before M, Xiaomi devices are checked through the app op
        xiaoMiAlertWindowAllowed(applicationContext)
      } else {
        true
      }
    }
  /**
 * tool to check if user allow this app Draw over apps
 *
 * @return true if this app can draw over other apps
 */
fun Context.canDrawOverlays(): Boolean {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    Settings.canDrawOverlays(applicationContext)
  } else if (isXiaoMi()) { //before M, Xiaomi devices are checked through the app op
    xiaoMiAlertWindowAllowed(applicationContext)
  } else {
    true
  }
}

/**
 * tool to check if user turn on accessibility for this app
 *
 * @return true if user turn on accessibility for this app
 */
suspend fun Context.isAccessibilityEnabledSus(): Boolean =
    withContext(Dispatchers.IO) {
      // Requires both the running service and the settings entry; the settings read happens on IO.
      AccessService.isAccessibilityServiceRun &&
          isAccessibilitySettingsOn(applicationContext)
    }
/**
 * tool to check if user turn on accessibility for this app
 *
 * @return true if user turn on accessibility for this app
 */
fun Context.isAccessibilityEnabled(): Boolean {
  // Same check as the suspend variant, run on the caller's thread.
  return (AccessService.isAccessibilityServiceRun &&
      isAccessibilitySettingsOn(applicationContext))
}

private fun isXiaoMi(): Boolean = "XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)

private fun xiaoMiAlertWindowAllowed(context: Context): Boolean {
  try {
    // Without an app-ops service the overlay is reported as allowed.
    val mAppOpsService = context.getSystemService("appops") ?: return true
    val localClass: Class<*> = mAppOpsService.javaClass
    val paramsClass: Array<Class<*>?> = arrayOfNulls(3)
    paramsClass[0] = Integer.TYPE
    paramsClass[1] = Integer.TYPE
    paramsClass[2] = String::class.java
    // Looked up by reflection as checkOp(int, int, String) because the method is reached by name.
    val mCheckOpMethod = localClass.getMethod("checkOp", *paramsClass)
    return invokeCheckOp(context, mCheckOpMethod, mAppOpsService)
  } catch (e: Exception) {
    Log.e("PermissionHelper", "isAlertWindowAllowed exception", e)
  }
  // Any reflection failure falls back to allowed, so the check never blocks the caller.
  return true
}
private fun invokeCheckOp(context: Context, method: Method, appOpsService: Any): Boolean {
  try {
    val paramsValues = arrayOfNulls<Any>(3)
    // 24 is the system alert window app op
    paramsValues[0] = 24
    // Uses the calling uid of the current Binder transaction, or this process's uid outside one.
    paramsValues[1] = Binder.getCallingUid()
    paramsValues[2] = context.packageName
    val mode = method.invoke(appOpsService, *paramsValues)
    if (mode != null) {
      // Mode 0 means allowed; any other mode is denied, and a null result falls through to
      // allowed.
      return mode as Int == 0
    }
  } catch (e: Exception) {
    Log.i("PermissionHelper", "invokeCheckOp exception ", e)
  }
  return true
}
