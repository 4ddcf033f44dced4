/*
 * Captures one screen frame as a Bitmap. Each acquireLatestImage call mirrors the screen into a
 * new one-image ImageReader through a virtual display and waits for the first frame on a private
 * handler thread. It then converts the frame, resumes the caller and stops the projection.
 * setDisplay changes the size for the next call.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread

import androidx.core.graphics.createBitmap

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class ScreenRecorder(private var mDpi: Int, private var mWidth: Int, private var mHeight: Int) : IScreenRecorder {

    companion object {
        private const val TAG = "ScreenRecorder"
    }

    private var mMediaProjection: MediaProjection? = null

    /**
     * Frame callbacks are delivered on this thread, which starts here and is quit by destroy.
     */
    private var mHandlerThread = HandlerThread(TAG).apply { start() }
    private var mHandler = Handler(mHandlerThread.looper)

    private var mImageReader: ImageReader? = null
    private var mVirtualDisplay: VirtualDisplay? = null

    override fun setDisplay(width: Int, height: Int) {
        mWidth = width
        mHeight = height
    }

    override fun destroy() {
        mHandlerThread.quitSafely()
    }

    /**
     * Releases the display before stopping the projection and clears both references; errors are
     * printed, not thrown.
     */
    override fun stopRecord() {
        try {
            mVirtualDisplay?.release()
            mMediaProjection?.stop()
            mMediaProjection = null
            mVirtualDisplay = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Suspends until the first frame is handled; the projection passed in is stopped right after.
     */
    override suspend fun acquireLatestImage(projection: MediaProjection): Bitmap? = suspendCancellableCoroutine { continuation ->
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1)
        mMediaProjection = projection
        mVirtualDisplay = projection.createVirtualDisplay(
            "$TAG-display", mWidth, mHeight,
            mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mImageReader!!.surface, null, null
        )
        mImageReader!!.setOnImageAvailableListener({
            // use closes the ImageReader when the block ends, so only one frame is ever read.
            val bitmap = it.use { imageReader ->
                val image = try {
                    // A null or failed acquire resumes with null, since use closes the reader and
                    // no further frame arrives.
                    imageReader.acquireLatestImage() ?: return@use null
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    return@use null
                } catch (e: UnsupportedOperationException) {
                    e.printStackTrace()
                    return@use null
                }
                val width = image.width
                val height = image.height
                val planes = image.planes
                val buffer = planes[0].buffer
                val pixelStride = planes[0].pixelStride
                val rowStride: Int = planes[0].rowStride
                // For width 1080, pixelStride 4 and rowStride 4352 this is 32 bytes, so the bitmap
                // is 8 pixels wider, 1088.
                val rowPadding: Int = rowStride - pixelStride * width
                // Widen the bitmap by the row padding so the buffer can be copied as is
                val bitmap = createBitmap(width + rowPadding / pixelStride, height)
                bitmap.copyPixelsFromBuffer(buffer)
                bitmap
            }
            // Resumes first, then stopRecord releases this call's display and projection.
            continuation.resume(bitmap)
            stopRecord()
        }, mHandler)
    }

}
