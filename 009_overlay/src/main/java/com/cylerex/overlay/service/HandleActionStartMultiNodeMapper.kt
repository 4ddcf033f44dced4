/*
 * Casts each item to an accessibility node; an item of any other type throws ClassCastException.
 */
package com.cylerex.overlay.service

import android.view.accessibility.AccessibilityNodeInfo
import io.reactivex.functions.Function

internal object HandleActionStartMultiNodeMapper : Function<Any, AccessibilityNodeInfo> {
    override fun apply(item: Any): AccessibilityNodeInfo {
        return item as AccessibilityNodeInfo
    }

}
