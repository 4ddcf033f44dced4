/*
 * Wraps a node set in a Message and delivers it through RxRelay.postByEventBus rather than
 * RxRelay.post.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.RxRelay

private fun postNodesMulti(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
    // 20: multi node info event
    RxRelay.postByEventBus(Message.obtain(null, 20, nodes))
}
