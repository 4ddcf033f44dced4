/*
 * Extension helpers on accessibility nodes: one concatenates node properties into a string key,
 * the other chooses readable text for the node.
 */
package com.cylerex.overlay.service

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Null properties concatenate as the text "null"; without a rect, nodes that differ only in
 * position share a key.
 */
internal fun AccessibilityNodeInfo.nodeKey(rectInScreen: Rect? = null): String {
    return childCount
            .toString() +
            text +
            contentDescription +
            className +
            packageName +
            isVisibleToUser+
            isContentInvalid+
            viewIdResourceName +
            rectInScreen

}

internal fun AccessibilityNodeInfo.nodeText(): CharSequence {
    this.text.let { node_text ->
        this.contentDescription.let { node_content ->
            // 先以 text 为准，如果 text 为空，则以 content 为准
            return if (!node_text.isNullOrEmpty()) {
                node_text
            } else {
                node_content
            }.orEmpty()
        }
    }

}
