/*
 * Translates the text of each OCR block through the translator, then on the main thread refreshes
 * whichever overlay view the translation style selects.
 */
package com.cylerex.overlay.view

import android.graphics.Rect
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.ocr.result.OcrResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.Locale

suspend fun FloatingContainer.translateRecognized(ocrResult: OcrResult?, location: Rect?) {
    val texts: ArrayList<String> = arrayListOf()
    // A null result or null block list still sends an empty list for translation.
    ocrResult?.blocks?.forEach {
        texts.add(it.text)
    }

    val result =
        HiTranslator.getInstance().postTranslate(Locale.getDefault().language, readOverlayTextLanguageTag(context) ?: "en", texts)
    withContext(Dispatchers.Main) {
        // 0: general overlay, 1: simple overlay
        when(translationStyle()) {
            0 -> {
                // Style 0 gets neither the translation nor the location; any style other than 0 or
                // 1 updates nothing.
                generalOverlayView.updateTransResult()
            }
            1 -> {
                simpleOverlayView.updateTransResult(location, ocrResult, result)
            }
        }
    }
}
