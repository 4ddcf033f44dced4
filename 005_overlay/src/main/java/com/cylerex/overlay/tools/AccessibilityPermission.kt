/*
 * Decides whether an accessibility service of this app is switched on by reading two secure system
 * settings. isAccessibilitySettingsOn first requires the global accessibility switch, read through
 * accessibilityEnabled, to be 1. Only then does it scan the enabled-services list in
 * accessibilityServiceEnabled for the given class, which defaults to AccessService. Both reads go
 * through the application context's content resolver and log each step under one tag.
 */
package com.cylerex.overlay.tools

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.cylerex.overlay.service.AccessService

/**
 * 是否开启无障碍服务
 */
fun isAccessibilitySettingsOn(context: Context, accessibility: Class<out AccessibilityService> = AccessService::class.java): Boolean {
    // Only the value 1 counts as on; the 0 returned for a missing setting also yields false, and
    // the service list is then never read.
    val on = accessibilityEnabled(context) == 1
    return if (on) {
        accessibilityServiceEnabled(context, accessibility)
    } else {
        Log.v(TAG, "***ACCESSIBILITY IS DISABLED***")
        false
    }
}


private const val TAG = "Hi-Accessibility"

/**
 * Returns the system accessibility_enabled value, 0 if the setting is not found.
 */
fun accessibilityEnabled(context: Context): Int {

    return try {
        val accessibilityEnabled = Settings.Secure.getInt(
            context.applicationContext.contentResolver,
            Settings.Secure.ACCESSIBILITY_ENABLED
        )
        Log.v(TAG, "accessibilityEnabled = $accessibilityEnabled")
        accessibilityEnabled
    } catch (e: Settings.SettingNotFoundException) {
        Log.e(
            TAG,
            "Error finding setting, default accessibility to not found: " + e.message
        )
        // A missing setting is treated as accessibility off rather than passed on as an exception.
        0
    }

}


/**
 * Returns true if the given service of this package is among the enabled accessibility services.
 */
fun accessibilityServiceEnabled(context: Context, accessibility: Class<out AccessibilityService> = AccessService::class.java): Boolean {
    Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------")

    // Built as "package/binary.ClassName", the form ENABLED_ACCESSIBILITY_SERVICES stores; a
    // nested service class keeps its '$'.
    val service = "${context.packageName}/${accessibility.name}"

    val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

    val settingValue = Settings.Secure.getString(
        context.applicationContext.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    )

    // A null setting value skips the scan and yields false.
    if (settingValue != null) {
        mStringColonSplitter.setString(settingValue)
        while (mStringColonSplitter.hasNext()) {
            val accessibilityService = mStringColonSplitter.next()

            Log.v(TAG, "-------------- > accessibilityService :: $accessibilityService $service")
            // The list is colon-separated, so each entry is compared whole and without regard to
            // case; with "a/X:pkg/pkg.Svc" the second entry matches the service "pkg/pkg.Svc" and
            // the loop returns true at once.
            if (accessibilityService.equals(service, ignoreCase = true)) {
                Log.v(TAG, "We've found the correct setting - accessibility is switched on!")
                return true
            }
        }
    }

    return false
}
