// Stand-in for the OCR part of the proprietary cloud SDK com.hiservice.textrecognize: hands the
// bitmap on to Tesseract (standin/TesseractOcr.kt) and answers in the SDK's JSON shape, which
// com.cylerex.inner.overlay.ocr.VisionRecognizeResult parses: code 200 and one block per text line,
// or code 404 with no blocks when no text is found.
package com.hiservice.textrecognize

import android.graphics.Bitmap
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import standin.recognizeLines

/** Only one OCR engine stands in here, so the switch is recorded and changes nothing. */
var googleOcrEnable = false
    private set

fun setGoogleOcrEnable(enable: Boolean) {
    googleOcrEnable = enable
}

/** [type] and [languageCode] ("" = auto) are not used: Tesseract reads with its English data. */
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, type: Int, languageCode: String): String? {
    val blocks = recognizeLines(bitmap).map {
        val r = it.boundingBox
        val corners = listOf(r.x to r.y, r.x + r.width to r.y, r.x + r.width to r.y + r.height, r.x to r.y + r.height)
            .map { (x, y) -> mapOf("x" to x, "y" to y) }
        mapOf(
            "text" to it.text,
            "rect" to mapOf("left" to r.x, "top" to r.y, "right" to r.x + r.width, "bottom" to r.y + r.height),
            "blockCorners" to corners,
            "lines" to listOf(mapOf("linePoint" to corners)),
        )
    }
    val found = blocks.isNotEmpty()
    return Gson().toJson(mapOf(
        "code" to if (found) 200 else 404,
        "msg" to if (found) "success" else "no text found",
        "blocks" to blocks,
    ))
}
