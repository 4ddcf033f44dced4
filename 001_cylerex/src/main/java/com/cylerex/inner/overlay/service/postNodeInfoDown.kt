/*
 * Wraps the collected node set in a Message as obj and posts it to RxRelay under
 * EVENT_NODE_INFO_DOWN.
 */
package com.cylerex.inner.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo

import com.cylerex.inner.overlay.RxRelay

import java.util.LinkedHashSet

fun postNodeInfoDown(nodeSet: LinkedHashSet<AccessibilityNodeInfo>) {
    // 10: node info down event
    val msg = Message.obtain(null, RxRelay.EVENT_NODE_INFO_DOWN, nodeSet)
    RxRelay.post(msg)
}
