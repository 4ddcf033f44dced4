/*
 * Converts a screen-capture Image into an ARGB bitmap or a JPEG file, and runs ML Kit text
 * recognition on it while blocking until the result arrives. toBitmap reads only the first plane
 * and widens the bitmap by the row padding so that the whole buffer fits. processImage builds on
 * toBitmap and releases the image, bitmap and recognizer itself, while toFile closes the image it
 * is given.
 */
package com.cylerex.inner.media.projection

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
import com.cylerex.inner.overlay.Log
import java.io.File

/**
 * Returns the current display rotation in degrees.
 */
private fun Context.rotation(): Int {
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val SCREEN_ORIENTATIONS = SparseIntArray()
    SCREEN_ORIENTATIONS.append(Surface.ROTATION_0, 0)
    SCREEN_ORIENTATIONS.append(Surface.ROTATION_90, 90)
    SCREEN_ORIENTATIONS.append(Surface.ROTATION_180, 180)
    SCREEN_ORIENTATIONS.append(Surface.ROTATION_270, 270)
    // A rotation value missing from the table yields SparseIntArray's default of 0.
    return SCREEN_ORIENTATIONS.get(windowManager.defaultDisplay.rotation)
}

@Suppress("UNUSED")
fun Text.findBlock(x: Int, y: Int): Text.TextBlock? {
    val listQue: MutableList<Text.TextBlock> = textBlocks
    // Walks from the last block back to the first, so where boxes overlap the later block wins;
    // blocks without a bounding box never match.
    val iterator: MutableListIterator<Text.TextBlock> = listQue.listIterator(listQue.size)
    var nextData: Text.TextBlock
    while (iterator.hasPrevious()) {
        nextData = iterator.previous()
        if (nextData.boundingBox?.contains(x, y) == true) {
            return nextData
        }
    }
    return null
}

fun Image.toBitmap(): Bitmap {
    val planes = planes
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    // Rows may carry padding past the visible pixels: with width 1080, pixelStride 4 and rowStride
    // 4352, rowPadding is 32 bytes and newWidth is 1088, so the bitmap's byte size equals the
    // buffer and the extra columns on the right hold padding.
    val rowPadding = rowStride - pixelStride * width
    val newWidth = width + rowPadding / pixelStride
    Log.infoMsg("toBitmap: newWidth = $newWidth, width = $width, height = $height")
    return Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888).apply {
        copyPixelsFromBuffer(buffer)
    }
}

fun Image.toFile(file: File) {
    val planes = planes
    val buffer = planes[0].buffer
    val pixelStride = planes[0].pixelStride
    val rowStride = planes[0].rowStride
    val rowPadding = rowStride - pixelStride * width
    // create bitmap
    val newWidth = width + rowPadding / pixelStride
    val bmp = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
    bmp.copyPixelsFromBuffer(buffer)
    // write bitmap to a file
    val fos = file.outputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
    fos.flush()
    fos.close()
    bmp.recycle()
    // Also closes the image, so the caller must not use it after this call.
    close()
}

/**
 * Runs ML Kit text recognition on [image] and returns the recognized text.
 * The image is closed afterwards.
 */
fun Context.processImage(image: Image): Text {
    val frameBitmap = image.toBitmap()
    // A screen frame is already upright, whatever the display rotation.
    val inputImage = InputImage.fromBitmap(frameBitmap, 0)
    val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    val result: Text = try {
        // Tasks.await blocks the calling thread and may not be called on the main thread; a failed
        // task surfaces here as an exception.
        Tasks.await(
            recognizer.process(inputImage)
        )
    } finally {
        // The bitmap, the image and the recognizer are released whether or not the task failed.
        frameBitmap.recycle()
        image.close()
        recognizer.close()
    }
    return result
}
