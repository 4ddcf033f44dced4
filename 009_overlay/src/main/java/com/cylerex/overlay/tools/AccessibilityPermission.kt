package com.cylerex.overlay.tools

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.cylerex.overlay.service.AccessService

private const val TAG = "Hi-Accessibility"

/** Function to check if a service is enabled via its full accessibility settings*/
fun isAccessibilitySettingsOn(context: Context, accessibility: Class<out AccessibilityService?> = AccessService::class.java): Boolean {

    //See if accessibility is enabled
    val accessibilityEnabled: Int = accessibilityEnabled(context)

    //If equal to 1
    if (accessibilityEnabled == 1) {

        //Call and return whether the service is enabled
        return accessibilityServiceEnabled(context,accessibility)

    } else {

        //Otherwise accessibility isn't enabled
        Log.v(TAG, "***ACCESSIBILITY IS DISABLED***")

        //Return false
        return false

    }
}

/** Function to get the accessibility setting */
fun accessibilityEnabled(context: Context): Int {

    //Assume accessibility is disabled
    var accessibilityEnabled = 0

    // A missing setting leaves the result at 0, so callers treat an absent value the same as
    // accessibility being off.
    try
    {

        //User app context to get the setting
        accessibilityEnabled = Settings.Secure.getInt(
                    context.applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED);

        Log.v(TAG, "accessibilityEnabled = $accessibilityEnabled")

    }
    catch (e: Settings.SettingNotFoundException) {

        //Default to not found
        Log.e(TAG, "Error finding setting, default accessibility to not found: ${e.message}")

    }

    // Returns the raw setting value; callers compare against 1, so any other value counts as
    // disabled.
    return accessibilityEnabled

}

/** Extract and loop through the different settings in the full settings
 *    We are looking to see if the parameter setting is present */
fun accessibilityServiceEnabled(context: Context, accessibility: Class<out AccessibilityService?> = AccessService::class.java): Boolean {

    Log.v(TAG, "***ACCESSIBILITY IS ENABLED*** -----------------")

    ///Create the full service name
    val service: String = "${context.packageName}/${accessibility.canonicalName}"

    ///Create the settings splitter
    val stringColonSplitter = TextUtils.SimpleStringSplitter(':')

    ///Get the value of property of enabled accessibility services
    val settingValue = Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

    //If settings for this isn't null
    if (settingValue != null)
    {
        //populate the settings
        stringColonSplitter.setString(settingValue)

        //Loop through
        while (stringColonSplitter.hasNext())
        {
            //get the item in the setting
            val accessibilityService = stringColonSplitter.next()

            // The setting is a colon-separated list of enabled services; each entry is checked on
            // its own.
            Log.v(TAG, "-------------- > accessibilityService :: $accessibilityService $service")

            //Check if the params match those for which we are looking
            if (accessibilityService.equals(service, ignoreCase = true))
            {
                Log.v(TAG, "We've found the correct setting - accessibility is switched on!")

                return true
            }
        }
    }

    // A null setting or a list without this service both mean the service is not enabled.
    return false
}
