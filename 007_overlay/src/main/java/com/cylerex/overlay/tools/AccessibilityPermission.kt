/*
 * Checks whether this app's AccessService is enabled in two ways. One asks AccessibilityManager
 * which generic-feedback services are running. The other parses the secure setting that lists
 * switched-on services. checkAccessibilityMalfunctioning returns true only when the setting lists
 * the service but the manager does not report it as enabled.
 */
package com.cylerex.overlay.tools

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityManager
import com.cylerex.overlay.service.AccessService

private const val TAG = "Hi-Accessibility"
/**
 * Returns the enabled flag of the first listed service whose class name and package both match
 * this app. Returns false when the list is null or nothing matches.
 */
fun isAccessibilitySettingsOn(context: Context): Boolean {
    val accessibilityManager =
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    val enabledAccessibilityServiceList =
        accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_GENERIC)

    enabledAccessibilityServiceList?.forEach {
        if (it.resolveInfo.serviceInfo.name == AccessService::class.java.name && it.resolveInfo.serviceInfo.packageName == context.packageName) {
            return it.resolveInfo.serviceInfo.enabled
        }
    }
    return false
}

fun accessibilityEnabled(context: Context): Boolean {
    try {
        val enabled = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        if (enabled != null) {
            // The setting holds colon-separated component names such as
            // com.example/com.example.Service, so each entry is compared with package, slash, then
            // class name.
            val services = enabled.split(":")
            services.forEach {
                if (it == context.packageName + "/" + AccessService::class.java.name) {
                    return true
                }
            }
            Log.v(TAG, "accessibilityEnabled = $enabled")
        }
    } catch (npe: Settings.SettingNotFoundException) {
        Log.e(TAG, "Error finding setting, default accessibility to not found: ${npe.message}")
    }
    return false
}

fun checkAccessibilityMalfunctioning(context: Context): Boolean {
    return if (accessibilityEnabled(context) && !isAccessibilitySettingsOn(context)) { // 开关表示开启，但实际未开启
        true
    } else {
        false
    }
}
