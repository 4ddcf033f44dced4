/*
 * Process-wide state of the accessibility service. It holds a lazily created LiveData running
 * flag, which AccessService posts from its lifecycle callbacks, and a setup count that is loaded
 * on first read.
 */
package com.cylerex.inner.overlay.service

import androidx.lifecycle.MutableLiveData

import com.cylerex.inner.overlay.data.getAccessibilityServiceSetupCount
import com.cylerex.inner.overlay.view.FloatingManager

object AccessibilityServiceState {
    /**
     * 记录无障碍服务的运行状态
     */
    val isAccessibilityServiceRunning by lazy {
        MutableLiveData(false)
    }

    /**
     * 配置无障碍次数
     */
    var accessibilityServiceSetupCount = -1
        get() {
            // -1 marks the count as not loaded. A stored value of -1 is fetched again on every
            // read.
            if (field == -1) {
                field = FloatingManager.application.getAccessibilityServiceSetupCount()
            }
            return field
        }
}
