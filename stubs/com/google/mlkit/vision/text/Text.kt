// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text: Text, TextRecognition,
// TextRecognizer), which runs only on a device: hands the image on to Tesseract
// (standin/TesseractOcr.kt) and answers through a real play-services Task with one block per text line.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import standin.recognizeLines

class Text(val textBlocks: MutableList<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    fun process(image: InputImage): Task<Text> = try {
        // Each line becomes its own block, unlike ML Kit, which groups several lines into one
        // block.
        Tasks.forResult(Text(recognizeLines(image.bitmap).mapTo(ArrayList()) {
            val r = it.boundingBox
            Text.TextBlock(it.text, Rect(r.x, r.y, r.x + r.width, r.y + r.height))
        }))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun close() {}
}
