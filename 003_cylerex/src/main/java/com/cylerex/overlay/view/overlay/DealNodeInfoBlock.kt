/*
 * Suspending extension on EditTextOverlayView that passes the field text, languages, package name
 * and node unchanged to its translate method.
 */
package com.cylerex.overlay.view.overlay

import android.view.accessibility.AccessibilityNodeInfo

/**
 * [EditTextOverlayView] 的扩展函数，
 * 在协程中发起编辑框文本的翻译
 */
internal suspend fun EditTextOverlayView.runDealNodeInfo(
    sourceText: String,
    sourceLanguage: String?,
    targetLanguage: String,
    packageName: String,
    nodeInfo: AccessibilityNodeInfo
) {
    translate(sourceText, sourceLanguage, targetLanguage, packageName, nodeInfo)
}
