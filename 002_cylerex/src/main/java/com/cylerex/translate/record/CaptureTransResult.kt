/*
 * Bundles a capture with its OCR result and integer-keyed translations, both filled in later.
 */
package com.cylerex.translate.record

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult

data class CaptureTransResult(
    val captureResult: CaptureResult,
    var transMap: Map<Int, TransResponse>? = null,
    var ocrResult: OcrResult? = null,
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var workingIndex = -1
}
