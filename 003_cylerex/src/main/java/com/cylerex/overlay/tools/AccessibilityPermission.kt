/*
 * Decides whether an accessibility service is switched on by reading two secure settings: the
 * global on/off flag and the list of enabled services. isAccessibilitySettingsOn checks the flag
 * first and only scans the service list when the flag reads 1.
 */
package com.cylerex.overlay.tools

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.cylerex.overlay.service.AccessService

private const val TAG = "Hi-Accessibility"

fun isAccessibilitySettingsOn(
    context : Context,
    accessibility : Class<out AccessibilityService> = AccessService::class.java
) : Boolean{
    // The secure setting is 1 when accessibility is on; any other value, including the 0 fallback
    // from accessibilityEnabled, returns false without reading the service list.
    val ae: Int  = accessibilityEnabled(context)
    return if (ae == 1) {
        accessibilityServiceEnabled(context, accessibility)
    } else {
        Log.v(TAG, "***ACCESSIBILITY IS DISABLED***")
        false
    }
}

fun accessibilityEnabled(context : Context) : Int{
    // If the setting does not exist, the 0 default is returned, which callers treat as disabled.
    var accessibilityEnabled = 0
    try {
        accessibilityEnabled =
            Settings.Secure.getInt(context.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        Log.v(TAG, "accessibilityEnabled = $accessibilityEnabled")
    } catch (e: Settings.SettingNotFoundException) {
        Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.message)
    }
    return accessibilityEnabled
}

fun accessibilityServiceEnabled(
    context : Context,
    accessibility : Class<out AccessibilityService> = AccessService::class.java
) : Boolean{
    Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------")
    // The entry to look for is the package name, a slash, and the class's canonical name, e.g.
    // "a.b/com.cylerex.overlay.service.AccessService" for a package "a.b".
    val service: String = context.packageName + "/" + accessibility.canonicalName
    // The enabled-services setting is one string with entries separated by colons, so it is split
    // and checked entry by entry.
    val stringColonSplitter = TextUtils.SimpleStringSplitter(':')
    val settingValue = Settings.Secure.getString(
        context.applicationContext.contentResolver, 
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    )
    // A null setting means no services are listed, so the method falls through to false.
    if (settingValue != null) {
        stringColonSplitter.setString(settingValue)
        while (stringColonSplitter.hasNext()) {
            val accessibilityService = stringColonSplitter.next()
            Log.v(TAG, "-------------- > accessibilityService :: $accessibilityService $service")
            // The comparison ignores case, so "A.B/..." still matches "a.b/...".
            if (accessibilityService.equals(service, ignoreCase = true)) {
                Log.v(TAG, "We've found the correct setting - accessibility is switched on!")
                return true
            }
        }
    }
    return false
}
