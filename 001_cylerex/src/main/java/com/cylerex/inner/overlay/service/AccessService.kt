package com.cylerex.inner.overlay.service

import android.graphics.Rect
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Concatenates node properties; null fields append as "null", and the rect is included only when
 * given, so keys with and without it differ.
 */
fun AccessibilityNodeInfo.nodeKey(rectInScreen: Rect? = null): String {
    return StringBuilder().append(childCount).append(text).append(contentDescription)
        .append(className).append(packageName).append(isVisibleToUser)
        .append(isContentInvalid).append(viewIdResourceName)
        .append(rectInScreen)
        .toString()
}

/**
 * Falls back to contentDescription when text is null or empty; returns "" when both are absent.
 */
fun AccessibilityNodeInfo.nodeText(): CharSequence {
    var currentText = text ?: ""
    if (TextUtils.isEmpty(currentText)) {
        currentText = contentDescription ?: ""
    }
    return currentText
}
