/*
 * Provides a Consumer of node sets that discards every set it receives and leaves the nodes
 * untouched.
 */
package com.cylerex.overlay.service

import android.view.accessibility.AccessibilityNodeInfo
import io.reactivex.functions.Consumer
import java.util.LinkedHashSet

/**
 * Ignores the received nodes.
 */
internal object EmptyMultiNodeConsumer: Consumer<LinkedHashSet<AccessibilityNodeInfo>> {
    override fun accept(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
        // do nothing
    }
}
