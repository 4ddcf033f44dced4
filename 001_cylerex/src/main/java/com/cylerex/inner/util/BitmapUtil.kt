package com.cylerex.inner.util

import android.graphics.Bitmap
import java.io.File

/**
 * Bitmap helpers that report failure as null or false instead of throwing.
 */
object BitmapUtil {

    /**
     * Returns the given region as a new bitmap, or null when the region does not fit the source.
     * With recycleSource the source is recycled once a different bitmap came back.
     */
    fun cropBitmap(bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int, recycleSource: Boolean): Bitmap? {
        return try {
            Bitmap.createBitmap(bitmap, x, y, width, height).also {
                // createBitmap can return the source itself when the region covers all of it, and
                // recycling it then would free the result.
                if (recycleSource && it != bitmap) bitmap.recycle()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Writes the bitmap as a JPEG; returns false when it could not be written.
     */
    fun saveBitmapToFile(bitmap: Bitmap, file: File): Boolean {
        return try {
            // Quality 100 is the highest JPEG setting; use closes the stream even when compress
            // throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
