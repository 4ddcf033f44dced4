/*
 * Resolves the source and target language tags for some text and stores the target on the overlay.
 * It then hands the text to dealNodeInfo on the main thread, but only while the content view is
 * still attached.
 */
package com.cylerex.overlay.view.overlay

import com.cylerex.overlay.language.identifierLanguage
import com.cylerex.overlay.language.matchTargetLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SimpleOverlayView.updateContentView(sourceText: String, packageName: String) {
    // Detection runs on the caller's dispatcher, and only the view work below switches to Main.
    val sourceLanguageTag: String? = identifierLanguage(sourceText)
    val targetLanguageTag: String? = matchTargetLanguage(context, sourceText)
    setTargetLanguage(targetLanguageTag)
    withContext(Dispatchers.Main) {
        // The overlay may have been removed while the languages were being resolved
        if (contentView.isAttachedToWindow) {
            dealNodeInfo(sourceText, sourceLanguageTag, targetLanguageTag, packageName)
        }
    }
}
