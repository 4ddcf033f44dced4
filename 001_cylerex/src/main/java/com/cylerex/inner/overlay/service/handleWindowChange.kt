package com.cylerex.inner.overlay.service

import android.os.Message
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent

import com.cylerex.inner.overlay.RxRelay
import com.cylerex.open.global.GlobalTranslateApi

/**
 * Runs for each accessibility event once GlobalTranslateApi is initialised. It posts a
 * package-change message when the window changes, records the window id and drops the cached root.
 * Before initialisation nothing is updated.
 */
internal fun AccessService.handleWindowChange(event: AccessibilityEvent?) {
    if (!GlobalTranslateApi.isInit()) {
        return
    }

    val packageName = event?.packageName
    //2.首先窗口ID变化，其次切换到的包名不为空
    if (
        event?.windowId != currentWindowId && !TextUtils.isEmpty(packageName)
    ) {
        // 30: window change event
        val msg = Message.obtain(null, RxRelay.EVENT_PACKAGE_NAME_CHANGE, packageName)
        RxRelay.post(msg)
    }
    currentWindowId = event?.windowId
    isAccessibilityEvent = true
    // Makes the next rootNodeInfo() call read rootInActiveWindow instead of a root from before
    // this event.
    rootNodeInfo = null
}
