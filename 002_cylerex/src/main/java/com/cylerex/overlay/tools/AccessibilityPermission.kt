package com.cylerex.overlay.tools

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import com.cylerex.overlay.service.AccessService

private const val TAG = "Hi-Accessibility"

/**
 * True only if this app's AccessService is in the enabled generic-feedback list and its
 * serviceInfo is enabled. A null list or no match gives false.
 */
fun isAccessibilitySettingsOn(context: Context): Boolean {
    val accessibilityManager: AccessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    // The first matching service decides the result
    accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)
        ?.forEach {
            if (it.resolveInfo.serviceInfo.name == AccessService::class.java.name && it.resolveInfo.serviceInfo.packageName == context.packageName) {
                return it.resolveInfo.serviceInfo.enabled
            }
        }
    return false
}


fun accessibilityEnabled(context: Context): Boolean {
    val accessibilityEnabled: String?
    return try {
        accessibilityEnabled = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // The setting is a colon-separated list of "package/class" entries. Null means no service
        // is enabled.
        val services = accessibilityEnabled?.split(":") ?: return false
        services.forEach {
           // This is an exact string match, so only the fully qualified "package/ClassName" form
           // counts.
           if(it == context.packageName+"/"+ AccessService::class.java.name){
               return true
           }
        }
        Log.v(TAG, "accessibilityEnabled = $accessibilityEnabled")
        false
    } catch (e: Settings.SettingNotFoundException) {
        Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.message)
        false
    }
}

/**
 * True when secure settings list the service but the AccessibilityManager does not report it as
 * enabled.
 */
fun checkAccessibilityMalfunctioning(context: Context): Boolean {
    return accessibilityEnabled(context) && !isAccessibilitySettingsOn(context)
}
