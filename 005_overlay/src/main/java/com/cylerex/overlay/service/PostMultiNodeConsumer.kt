/*
 * Forwards each received node set onto the RxRelay bus, wrapped in a Message whose code is
 * EVENT_NODE_INFO_MULTI and whose payload is the set.
 */
package com.cylerex.overlay.service

import android.os.Message
import com.cylerex.overlay.RxRelay
import io.reactivex.functions.Consumer
import android.view.accessibility.AccessibilityNodeInfo
import java.util.LinkedHashSet

/**
 * Posts the received nodes by [RxRelay].
 */
internal object PostMultiNodeConsumer : Consumer<LinkedHashSet<AccessibilityNodeInfo>> {

    override fun accept(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
        RxRelay.postByEventBus(Message.obtain(null, RxRelay.EVENT_NODE_INFO_MULTI, nodes))
    }

}
