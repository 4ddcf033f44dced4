// Stand-in helper, not outside code itself: the on-machine OCR that the text recognition stand-ins
// (com.hiservice.textrecognize, com.google.mlkit.vision.text) hand on to in place of the cloud OCR and
// ML Kit: Tesseract through tess4j, reading the Debian tesseract-ocr English data.
package standin

import android.graphics.Bitmap
import java.awt.image.BufferedImage
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel
import net.sourceforge.tess4j.Tesseract
import net.sourceforge.tess4j.Word

private const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"

/** The text lines Tesseract reads in [bitmap], each with its text (trimmed) and bounding box. */
internal fun recognizeLines(bitmap: Bitmap): List<Word> {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.setRGB(0, 0, width, height, pixels, 0, width)
    // The datapath must always be set: without eng.traineddata Tesseract brings the JVM down.
    val tesseract = Tesseract().apply { setDatapath(TESSDATA) }
    return tesseract.getWords(image, TessPageIteratorLevel.RIL_TEXTLINE)
        .filter { it.text.isNotBlank() }
        .map { Word(it.text.trim(), it.confidence, it.boundingBox) }
}
