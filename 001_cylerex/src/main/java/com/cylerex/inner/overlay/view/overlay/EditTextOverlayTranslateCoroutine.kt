/*
 * Packages one edit-text translation request as a suspend function value that takes a
 * CoroutineScope, so a caller can hand it to a coroutine builder and have it call the overlay's
 * translate.
 */
package com.cylerex.inner.overlay.view.overlay

import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CoroutineScope

/** Starts the edit-text translation of [nodeInfo] from within a coroutine. */
internal class EditTextOverlayTranslateCoroutine(
    private val overlay: EditTextOverlayView,
    private val sourceText: String,
    private val sourceLanguage: String,
    private val targetLanguage: String,
    private val packageName: String,
    private val nodeInfo: AccessibilityNodeInfo
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, and the request runs in whichever coroutine context invokes
     * this object.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        overlay.translate(sourceText, sourceLanguage, targetLanguage, packageName, nodeInfo)
    }
}
