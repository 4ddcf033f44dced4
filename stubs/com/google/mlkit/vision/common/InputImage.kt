// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit runs only on a device): the
// bitmap to recognize, turned upright by the given rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /**
         * Any angle is rotated here, unlike ML Kit, which throws unless it is 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
