/*
 * Hands a set of accessibility nodes to RxRelay.post as a Message's obj, keeping insertion order.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.RxRelay

private fun postNodesDown(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
    // 10: node info down event
    RxRelay.post(Message.obtain(null, 10, nodes))
}
