/*
 * Contract for grabbing single screen frames through a MediaProjection, with size set beforehand
 * and teardown methods.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.media.projection.MediaProjection

interface IScreenRecorder {

    fun setDisplay(width: Int, height: Int)

    fun destroy()

    fun stopRecord()

    suspend fun acquireLatestImage(projection: MediaProjection): Bitmap?

}
