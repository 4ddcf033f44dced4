@file:JvmName("AccessServiceKt")

package com.cylerex.overlay.service

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Returns the node key. Ignores [AccessibilityNodeInfo.getBoundsInScreen] if rectInScreen is not
 * passed.
 */
fun AccessibilityNodeInfo.nodeKey(rectInScreen: Rect? = null): String {
    // Parts are joined with no separator, so different field values can give the same key; with no
    // rectangle the key ends in "null".
    return "$childCount$text$contentDescription$className$packageName$isVisibleToUser" +
            "$isContentInvalid$viewIdResourceName$rectInScreen"
}

/**
 * Returns the text of the node, or its content description if the text is empty.
 */
fun AccessibilityNodeInfo.nodeText(): CharSequence {
    // Null text and description both become empty so the empty check below works.
    val nodeText: CharSequence = text ?: ""
    val nodeHint: CharSequence = contentDescription ?: ""
    // Text wins when not empty; if both are empty the result is an empty string.
    return if (nodeText.isNotEmpty()) nodeText else nodeHint
}
