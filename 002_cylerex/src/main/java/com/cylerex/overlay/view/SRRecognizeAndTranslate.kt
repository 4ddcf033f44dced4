/*
 * Crops transR's captured bitmap to recognizeRect and runs OCR on it for the target language on
 * the Default dispatcher. It then translates the recognized block texts from "auto" on IO and
 * stores the response in transResult under index before notifying the container.
 * RecordTranslation.mCurrentState is set to 8 before recognition and to 10 after translation. An
 * OCR exception stores a null ocrResult and ends the call without translating.
 */
package com.cylerex.overlay.view

import android.graphics.Bitmap
import android.graphics.Rect

import com.cylerex.translate.RecordTranslation
import com.cylerex.translate.factory.TranslatorFactory
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.record.CaptureTransResult

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SRRecognizeAndTranslate(
    private val transResult: CaptureTransResult,
    private val index: Ref.IntRef,
    private val container: FloatingContainer,
    private val transR: CaptureTransResult,
    private val recognizeRect: Rect,
    private val targetLanguage: String
) {

    suspend fun invoke() {
        RecordTranslation.mCurrentState = 8
        val recognize = withContext(Dispatchers.Default) {
            val bmp = transR.captureResult.bitmap!!
            // This runs outside the try below, so a rect that reaches past the bitmap's bounds
            // makes createBitmap throw out of invoke.
            val captureBmp = Bitmap.createBitmap(
                bmp,
                recognizeRect.left,
                recognizeRect.top,
                recognizeRect.width(),
                recognizeRect.height()
            )
            val firebaseRecognizer =
                TranslatorFactory.getFirebaseRecognizer(container.context)
            try {
                firebaseRecognizer.doOcr(captureBmp, targetLanguage)
            } catch (e: Exception) {
                null
            }
        }
        transResult.ocrResult = recognize
        // An OCR exception leaves recognize null and stops here, after ocrResult has already been
        // set to null.
        recognize ?: return
        //翻译
        val transResponse = withContext(Dispatchers.IO) {
            val translate = HiTranslator.getInstance(container.context)
            translate.postTranslate("auto", targetLanguage, recognize.blocks.map { it.text })
        }
        RecordTranslation.mCurrentState = 10
        transResult.transMap!!.put(index.element, transResponse)
        container.onRecognized(index.element, transResult)
    }
}
