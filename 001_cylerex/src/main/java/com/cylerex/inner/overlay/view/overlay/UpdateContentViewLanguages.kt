/*
 * Detects the source language and matches a target language for the text, stores both on the
 * overlay, then starts translation via dealNodeInfo.
 */
package com.cylerex.inner.overlay.view.overlay

import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.language.matchTargetLanguage

/**
 * 更新 contentView 相关的语言
 */
internal suspend fun SimpleOverlayView.updateContentViewLanguages(sourceText: String, packageName: String): Unit {
    val curSourceLanguage = sourceText.identifierLanguage()
    val curTargetLanguage = context.matchTargetLanguage(sourceText)
    targetLanguage = curTargetLanguage
    sourceLanguage = curSourceLanguage
    // If the overlay was removed during detection, the languages are kept but no translation
    // starts.
    if (!contentView.isAttachedToWindow) {
        return
    }

    dealNodeInfo(sourceText, curSourceLanguage, curTargetLanguage, packageName)
}
