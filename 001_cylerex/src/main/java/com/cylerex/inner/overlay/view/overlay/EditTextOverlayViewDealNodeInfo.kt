package com.cylerex.inner.overlay.view.overlay

import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.language.matchTargetLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EditTextOverlayView.dealNodeInfoTranslation(sourceText: String, packageName: String,nodeInfo: AccessibilityNodeInfo) {
    // The source language is detected from the text itself, separately from the target language.
    val language = sourceText.identifierLanguage()
    val targetLanguage =
        context.matchTargetLanguage(sourceText)
    logStartTranslate("ACTION_EDIT_TEXT_TRANSLATE_START", sourceText, targetLanguage, packageName)
    // The result is shown on the main thread
    withContext(Dispatchers.Main) {
        // translate runs on Dispatchers.Main because it touches the view; the caller may be
        // on any dispatcher, and this suspends until the translation is shown.
        translate(sourceText, language, targetLanguage, packageName,nodeInfo)
    }
}
