/*
 * On a window event, posts the package name to RxRelay if the window id differs from the stored
 * one, then records the new id and clears the cached root node.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.text.TextUtils
import android.view.accessibility.AccessibilityEvent
import com.cylerex.overlay.RxRelay

/**
 * 发生布局切换的 处理逻辑
 */
private fun AccessService.handleWindowChange(event: AccessibilityEvent?) {
    val packageName = event?.packageName
    if (event?.windowId != currentWindowId && !TextUtils.isEmpty(packageName)) {
        // 30: window changed event, carrying the package name
        RxRelay.post(Message.obtain(null, 30, packageName))
    }
    currentWindowId = event?.windowId
    isAccessibilityEvent = true
    rootNodeInfo = null

}
