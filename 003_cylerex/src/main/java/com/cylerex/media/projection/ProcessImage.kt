package com.cylerex.media.projection

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream

/**
 * Blocks on the recognizer task, so it must not run on the main thread. The recognizer is always
 * closed; the bitmap is recycled and the image closed only on success, an exception from await
 * leaves both open. Screen captures are already upright, so no rotation is applied.
 */
fun Context.processImage(image: Image): Text {
    val bitmap = image.toBitmap()
    val inputImage = InputImage.fromBitmap(bitmap, 0)
    val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    return client.use { Tasks.await(it.process(inputImage)) }.also {
        bitmap.recycle()
        image.close()
    }
}

/**
 * Maps the display rotation constant to degrees, e.g. ROTATION_90 gives 90.
 */
private fun Context.rotation(): Int {
    val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val orientations = SparseIntArray()
    orientations.append(Surface.ROTATION_0, 0)
    orientations.append(Surface.ROTATION_90, 90)
    orientations.append(Surface.ROTATION_180, 180)
    orientations.append(Surface.ROTATION_270, 270)
    val degrees = manager.defaultDisplay.rotation
    return orientations[degrees]
}

/**
 * Takes the last block whose box holds the point, so later blocks win on overlap; blocks without a
 * box never match.
 */
fun Text.findBlock(x: Int, y: Int): Text.TextBlock? =
    textBlocks.lastOrNull { it.boundingBox?.contains(x, y) == true }


fun Image.toBitmap(): Bitmap {
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // Rows may be padded; widen the bitmap so the whole buffer fits
    val rowPadding = rowStride - pixelStride * width
    // Example: width 1080, pixelStride 4, rowStride 4352 gives padding 32 bytes, so newWidth 1088.
    val newWidth = width + rowPadding / pixelStride
    val bitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
    // Reads from the buffer's current position, which assumes RGBA pixels, 4 bytes each, to match
    // ARGB_8888.
    bitmap.copyPixelsFromBuffer(buffer)
    return bitmap
}

fun Image.toFile(file: File) {
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    val rowPadding = rowStride - pixelStride * width
    val newWidth = width + rowPadding / pixelStride
    val bitmap = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
    bitmap.copyPixelsFromBuffer(buffer)
    // Writes at maximum JPEG quality, including the padding columns; the stream is not closed if
    // compress throws.
    val fos = FileOutputStream(file)
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    fos.flush()
    fos.close()
    bitmap.recycle()
    close()
}
