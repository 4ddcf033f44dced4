/*
 * Holds process-wide accessibility-service state: a LiveData running flag that starts false, and a
 * setup count loaded lazily.
 */
package com.cylerex.overlay.service

import androidx.lifecycle.MutableLiveData
import com.cylerex.overlay.data.getAccessibilityServiceSetupCount
import com.cylerex.overlay.view.FloatingManager

object AccessibilityServiceState {
    val isAccessibilityServiceRunning: MutableLiveData<Boolean> by lazy {
        MutableLiveData(false)
    }

    var accessibilityServiceSetupCount: Int = -1
        get() {
            // -1 marks the count as not yet read, so the first get loads it through
            // FloatingManager.application.
            if (field == -1) {
                field = getAccessibilityServiceSetupCount(FloatingManager.application)
            }
            return field
        }
        set(value) {
            field = value
        }
}
