/*
 * Accessibility-node helpers, exposed to Java callers as the class AccessServiceKt.
 */
@file:JvmName("AccessServiceKt")

package com.cylerex.overlay.service

import android.graphics.Rect
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Joins the node fields and the optional rect into one key, where null fields render as "null".
 */
fun AccessibilityNodeInfo.nodeKey(rectInScreen: Rect? = null): String {
    return "$childCount${text}${contentDescription}$className$packageName$isVisibleToUser$isContentInvalid$viewIdResourceName$rectInScreen"
}

fun AccessibilityNodeInfo.nodeText(): CharSequence {
    val text = text ?: ""
    val descText = contentDescription ?: ""
    // Null or empty text yields the content description instead.
    return if (TextUtils.isEmpty(text)) descText else text
}
