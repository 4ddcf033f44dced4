/*
 * Consumer for node sets whose accept does nothing, so any set passed in, empty or not, is
 * dropped.
 */
package com.cylerex.overlay.service

import android.view.accessibility.AccessibilityNodeInfo
import io.reactivex.functions.Consumer
import java.util.LinkedHashSet

internal object HandleActionStartMultiNodeEmptyConsumer :
        Consumer<LinkedHashSet<AccessibilityNodeInfo>> {
    override fun accept(nodes: LinkedHashSet<AccessibilityNodeInfo>) {
    }
}
