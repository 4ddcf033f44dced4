/*
 * Wraps the node set in a Message tagged EVENT_NODE_INFO_MULTI, with no target handler, and sends
 * it through RxRelay's postByEventBus rather than post.
 */
package com.cylerex.overlay.service

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.RxRelay
import io.reactivex.functions.Consumer
import java.util.LinkedHashSet

internal object HandleActionStartMultiNodePoster :
        Consumer<LinkedHashSet<AccessibilityNodeInfo>> {
    override fun accept(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
        RxRelay.postByEventBus(Message.obtain(null, EVENT_NODE_INFO_MULTI, nodes))
    }
}
