/*
 * Handles one capture result at an index. It looks up the response in transMap and logs success or
 * failure, then switches to the main dispatcher to pass the response, the capture rect and the OCR
 * data to the overlay chosen by translationStyle. The Ref holders are read only inside that
 * main-thread block.
 */
package com.cylerex.overlay.view

import android.graphics.Rect
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.record.CaptureTransResult
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs the translation outcome of a recognized capture and shows it in the
 * overlay matching the current translation style.
 */
internal class FloatingContainerRecognition (
    private val container: FloatingContainer,
    private val result: CaptureTransResult,
    private val index: Int,
    private val location: Ref.ObjectRef<Rect>,
    private val ocrResult: Ref.ObjectRef<OcrResult>
) {

    suspend fun invoke() {
        // A null map or a missing index gives null, but a stored value of another type throws
        // ClassCastException.
        val translateResult = result.transMap?.get(index) as TransResponse?
        if (translateResult?.result?.texts == null) {
            // A null response, result or texts list counts as a failure, and the overlay language
            // tag falls back to "en" when none is stored.
            container.logFailTranslate("server",  readOverlayTextLanguageTag(container.context) ?: "en", container.context.packageName)
        } else {
            container.logSuccessTranslate("server", Locale.getDefault().language,  readOverlayTextLanguageTag(container.context) ?: "en", container.context.packageName, false, "module_screen")
        }
        // The overlay views must be updated on the main thread, and withContext suspends until the
        // update finishes.
        withContext(Dispatchers.Main) {
            // Style 0 also receives the index and OCR data, while styles 1 and 2 get only the rect
            // and the response, which may be null. Any other style shows nothing, although logging
            // has already happened.
            when(val style = container.translationStyle()) {
                0 -> container.generalOverlayView.updateTransResult(
                    index = index,
                    location = location.element,
                    ocrResult = ocrResult.element,
                    transResponse = translateResult
                )
                1 -> container.simpleOverlayView.updateTransResult(location.element, translateResult)
                2 -> container.speechOverlayView.updateTransResult(location.element, translateResult)
                else -> {}
            }
        }
    }

}
