/*
 * Runs a foreground screen-capture service that turns one bound client request into a screenshot
 * plus its OCR text. On the first bind, the service intent must carry the capture permission data
 * under PROJECT_INTENT; the service keeps that intent, sizes a ScreenRecorder to the real display,
 * and creates an OcrController. Clients then use the returned binder to register listeners, which
 * are told the service is ready, and to call captureFrameSync. Each capture obtains a fresh
 * MediaProjection from the stored intent and runs OCR on the latest frame. onDestroy releases
 * everything, after which captures fail the status check.
 */
package com.cylerex.translate.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.DisplayMetrics
import android.view.WindowManager

import com.cylerex.translate.record.CAPTURE_BITMAP_SUCCESS
import com.cylerex.translate.record.CaptureResult
import com.cylerex.translate.record.IOcrController
import com.cylerex.translate.record.IRecordListener
import com.cylerex.translate.record.IRecordService
import com.cylerex.translate.record.IScreenRecorder
import com.cylerex.translate.record.OcrController
import com.cylerex.translate.record.PROCESSOR_BITMAP_FAIL
import com.cylerex.translate.record.ScreenRecorder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class RecordService : Service() {

    companion object {
        const val TAG = "RecordService"

        /**
         * Intent key for the screen capture permission data
         */
        const val PROJECT_INTENT = "project_intent"

        /**
         * Intent key for the screen capture result code
         */
        const val PROJECT_CODE = "project_code"

        /**
         * Result code used when the stored intent has no PROJECT_CODE extra.
         */
        const val REQUEST_CODE = 102

        /**
         * Notification channel id for service
         */
        const val RECORD_CHANNEL_ID = "RecordService"

        /**
         * Notification channel name for service
         */
        const val RECORD_CHANNEL_NAME = "[$RECORD_CHANNEL_ID]"
    }

    private val mScope = CoroutineScope(Dispatchers.IO)
    private var mMediaProjectionManager: MediaProjectionManager? = null
    private var mScreenRecorder: IScreenRecorder? = null
    private var mProjectionIntent: Intent? = null
    private var mOcrController: IOcrController? = null

    override fun onCreate() {
        super.onCreate()
        val builder = Notification.Builder(applicationContext)
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; older builders get no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                RECORD_CHANNEL_ID,
                RECORD_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN
            )
            channel.enableLights(false)
            channel.setShowBadge(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            notificationManager.createNotificationChannel(channel)
            builder.setChannelId(RECORD_CHANNEL_ID)
        }
        // Promotion to foreground with the media projection type happens only from Android Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        }
        mMediaProjectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onBind(serviceIntent: Intent): IBinder? {
        // The recorder and OCR controller are built once per service instance, so later binds
        // reuse them and keep the first intent's extras. Without PROJECT_INTENT the service stops
        // itself and returns no binder.
        if (mScreenRecorder == null) {
            val projectionIntent: Intent = serviceIntent.getParcelableExtra(PROJECT_INTENT)
                ?: run {
                    stopSelf()
                    return null
                }
            // The whole service intent is kept because captureFrameInner reads both PROJECT_CODE
            // and PROJECT_INTENT from it.
            mProjectionIntent = serviceIntent
            val wm =
                this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = wm.defaultDisplay
            val realDisplay = DisplayMetrics()
            defaultDisplay.getRealMetrics(realDisplay)
            val width = realDisplay.widthPixels
            val height = realDisplay.heightPixels
            val dpi = Resources.getSystem().displayMetrics.densityDpi
            mScreenRecorder = ScreenRecorder(dpi, width, height)
            mOcrController = OcrController(this)
        }
        return mBinder
    }

    /**
     * Holds listeners across processes; callbacks are only delivered between beginBroadcast and
     * finishBroadcast.
     */
    private val mRemoteCallbackList = RemoteCallbackList<IRecordListener>()

    private val mBinder = object : IRecordService.Stub() {
        override fun registerListener(client: IRecordListener) {
            mRemoteCallbackList.register(client)
            // Every registration broadcasts to all registered listeners, so earlier clients are
            // notified again.
            notifyServiceReady()
        }

        // Throws IllegalStateException before binding has stored an intent. runBlocking holds the
        // calling binder thread until capture and OCR both finish.
        override fun captureFrameSync(): CaptureResult {
            checkStatus()
            return runBlocking {
                // 2: no capture available, 1: capture succeeded
                val bitmap = captureFrameInner()
                    ?: return@runBlocking CaptureResult(PROCESSOR_BITMAP_FAIL)
                // Set, read and clear must run in this order so the controller never keeps the
                // image past this call.
                mOcrController?.setImage(bitmap)
                val result = mOcrController?.getOcrResult()
                mOcrController?.clearImage()
                return@runBlocking CaptureResult(CAPTURE_BITMAP_SUCCESS, bitmap, result)
            }
        }

        override fun destroyService() {
            stopSelf()
        }
    }

    private fun notifyServiceReady() {
        // beginBroadcast returns the listener count n, and the loop walks indices n-1 down to 0.
        // For example, 3 listeners are called at indices 2, 1 and 0. A RemoteException is only
        // logged, so one dead client does not stop the rest.
        for (i in mRemoteCallbackList.beginBroadcast() downTo 1) {
            try {
                mRemoteCallbackList.getBroadcastItem(i-1).onRecordServiceReady()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        mRemoteCallbackList.finishBroadcast()
    }

    /**
     * Returns null when no projection can be obtained, which the caller turns into
     * PROCESSOR_BITMAP_FAIL.
     */
    private suspend fun captureFrameInner(): Bitmap? {
        val projectionIntent = checkNotNull(mProjectionIntent)
        val recorder = checkNotNull(mScreenRecorder)
        // update display size
        val wm = this@RecordService.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val defaultDisplay = wm.defaultDisplay
        val realDisplay = DisplayMetrics()
        defaultDisplay.getRealMetrics(realDisplay)
        val width = realDisplay.widthPixels
        val height = realDisplay.heightPixels
        // The size is re-read on every capture so rotation is followed. For example, a 1080x2400
        // portrait screen becomes 2400x1080 in landscape.
        recorder.setDisplay(width, height)
        // get projection
        val projectCode = projectionIntent.getIntExtra(PROJECT_CODE, REQUEST_CODE)
        // This throw sits outside the try below, so it reaches the binder caller instead of
        // producing a null bitmap.
        val projectionData: Intent? = projectionIntent.getParcelableExtra(PROJECT_INTENT)
            ?: throw IllegalStateException("project intent null")
        var mediaProjection: MediaProjection? = null
        try {
            // A new projection is requested on each capture. IllegalStateException and
            // SecurityException are logged and leave mediaProjection null.
            mediaProjection = checkNotNull(mMediaProjectionManager!!.getMediaProjection(projectCode, projectionData!!))
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        if (mediaProjection == null) {
            return null
        }
        return recorder.acquireLatestImage(mediaProjection)
    }

    private fun checkStatus() {
        checkNotNull(mProjectionIntent) {
            "record service is not initialized"
        }
    }

    /**
     * Cancelling the scope and killing the callback list come first, so no listener is reached
     * while the recorder and OCR controller are torn down. Clearing mProjectionIntent makes any
     * later checkStatus call fail.
     */
    override fun onDestroy() {
        mScope.cancel()
        mRemoteCallbackList.kill()
        mOcrController?.destroy()
        mScreenRecorder?.destroy()
        mScreenRecorder = null
        mOcrController = null
        mProjectionIntent = null
    }
}
