/*
 * Contract for finding text rectangles in a bitmap: set the image, then read the rectangles.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.Rect

interface IOcrController {

    fun setImage(bitmap: Bitmap)

    fun getOcrResult(): List<Rect>

    fun clearImage()

    fun destroy()

}
