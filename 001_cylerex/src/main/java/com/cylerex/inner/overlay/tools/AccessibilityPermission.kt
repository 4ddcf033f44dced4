package com.cylerex.inner.overlay.tools

import android.content.Context
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import android.text.TextUtils.SimpleStringSplitter
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.service.AccessService

/**
 * Tag shared by every log line in this file so they can be filtered together.
 */
private const val TAG = "Hi-Accessibility"
/**
 * True only when the global accessibility switch is 1 and this package's service is listed as
 * enabled.
 */
fun isAccessibilitySettingsOn(
    context: Context,
    accessibilityCanonicalName: String = AccessService.accessibilityCanonicalName
): Boolean = accessibilityEnabled(context).let { accessibilityEnabled ->
  if (accessibilityEnabled == 1) {
    accessibilityServiceEnabled(context, accessibilityCanonicalName)
  } else {
    Log.v(TAG, "***ACCESSIBILITY IS DISABLED***")
    false
  }
}

/**
 * Returns the raw ACCESSIBILITY_ENABLED value; a missing setting is treated as 0, i.e. disabled.
 */
fun accessibilityEnabled(context: Context): Int =
    try {
      Settings.Secure.getInt(
          context.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED).also {
        Log.v(TAG, "accessibilityEnabled = $it")
      }
    } catch (e: SettingNotFoundException) {
      Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.message)
      0
    }

fun accessibilityServiceEnabled(context: Context, accessibilityCanonicalName: String): Boolean {
  Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------")
  // Matches the "package/class" form used in ENABLED_ACCESSIBILITY_SERVICES, e.g.
  // "com.app/com.app.Svc".
  val service = context.packageName + "/" + accessibilityCanonicalName
  // The setting holds a colon-separated list, so each entry is compared separately.
  val mStringColonSplitter = SimpleStringSplitter(':')
  val settingValue: String? =
      Settings.Secure.getString(
          context.applicationContext.contentResolver,
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
  // A null setting means no services are enabled, so the result is false.
  if (settingValue != null) {
    mStringColonSplitter.setString(settingValue)
    while (mStringColonSplitter.hasNext()) {
      val accessibilityService = mStringColonSplitter.next()
      Log.v(TAG, "-------------- > accessibilityService :: $accessibilityService $service")
      // Case is ignored when comparing, so a differently cased entry still counts.
      if (accessibilityService.equals(service, ignoreCase = true)) {
        Log.v(TAG, "We've found the correct setting - accessibility is switched on!")
        return true
      }
    }
  }
  return false
}
