/*
 * Wraps an insertion-ordered set of accessibility nodes in a Message tagged EVENT_NODE_INFO_DOWN,
 * with no target handler, and posts it through RxRelay.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.RxRelay
import io.reactivex.functions.Consumer
import java.util.LinkedHashSet

internal object HandleActionDownNodesConsumer : Consumer<LinkedHashSet<AccessibilityNodeInfo>> {

    override fun accept(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
        RxRelay.post(Message.obtain(null, EVENT_NODE_INFO_DOWN, nodes))
    }

}
