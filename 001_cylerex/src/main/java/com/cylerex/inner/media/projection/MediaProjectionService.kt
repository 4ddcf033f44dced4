/*
 * Captures the screen from a foreground service and turns the captured frames into text results. A
 * start intent carries the user's projection grant, which is turned into a MediaProjection on a
 * background HandlerThread. The full screen is then mirrored through a virtual display into a
 * one-buffer ImageReader, and the first frame, read 200 ms after it arrives, is handed to
 * GlobalTranslateApi. Snapshot intents read the newest frame the same way. A bound client can ask
 * for the text block at a point, answered from the cached result in currentText or from a freshly
 * read frame. Projection objects are set up and released on projectionHandler's thread, and
 * teardown follows a foreground-package broadcast, the projection's own onStop, or onDestroy.
 */
package com.cylerex.inner.media.projection

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.mlkit.vision.text.Text
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.inner.util.BitmapToTextUtil
import com.cylerex.open.global.GlobalTranslateApi
import com.zaz.translate.log.log

internal class MediaProjectionService : Service() {

    /**
     * Lazy because getSystemService needs the service's base context, which is only attached after
     * construction.
     */
    private val mediaProjectionManager by lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * Started on first access. Setup, frame callbacks, snapshots and teardown are all posted to
     * this one looper, so they run in posting order and a stop cannot overtake a start. The looper
     * is quit in onDestroy.
     */
    private val projectionHandler: Handler by lazy {
        val thread = HandlerThread("projection_handler")
        thread.start()
        Handler(thread.looper)
    }

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    private var mediaProjection: MediaProjection? = null
    /**
     * Holds the text recognized by detectText(image, x, y). Clearing it, on stop or
     * ACTION_DETECT_TEXT_STOP, makes the next point lookup read a new frame.
     */
    private var currentText: Text? = null
    /**
     * Measured once in onCreate, in whole pixels.
     */
    private var mStatusBarHeight: Int? = null

    /**
     * Receive the change broadcast of the package name.
     */
    private val localReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // If the package in the broadcast is not in FloatingManager's projection list, the service
        // drops its notification and stops capturing. A missing extra is checked against the list
        // as null.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED" -> {
                    val packageName = intent?.getStringExtra("extra_package_name")
                    if (!FloatingManager.mediaProjectionPackageList().contains(packageName)) {
                        stopForeground(true)
                        stopMediaProjection()
                    }

                }
            }
        }
    }

    /**
     * Only the first callback after a start does any work, because imageGot stays true afterwards.
     * The frame is then read delayMillis (200 ms) later through acquireLatestImage, so it is
     * whatever frame is newest at that moment.
     */
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener {
        if (!imageGot) {
            imageGot = true
            projectionHandler.postDelayed({
                isImageAvailable(it)
            }, delayMillis)
        }
    }

    /**
     * Reset to false only by a new ACTION_START_MEDIA_PROJECTION.
     */
    private var imageGot = false
    private var delayMillis = 200L

    companion object {

        /**
         * Kept in the companion so it can be read without binding. It becomes true at the end of
         * startProjection and false as soon as stopMediaProjection is called.
         */
        private var isRecording = false

        fun isRecording(): Boolean {
            return isRecording
        }

    }

    /**
     * Each bind returns a new binder that holds the bind intent.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d("Service", "onBind")
        return MediaProjectionBinder(intent)
    }

    inner class MediaProjectionBinder(val intent: Intent) : Binder() {
        fun detectText(x: Int, y: Int): Text.TextBlock? {
            return this@MediaProjectionService.detectText(x, y)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerLocalReceiver(this)
        mStatusBarHeight = statusBarHeight()
    }

    private fun registerLocalReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(
                localReceiver,
                IntentFilter("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED")
            )
    }

    private fun unregisterLocalReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver)
    }

    /**
     * Registered with projectionHandler, so a system-initiated stop runs its teardown on the
     * projection thread.
     */
    private val mediaProjectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            stopMediaProjection()
        }
    }

    /**
     * The channel uses IMPORTANCE_NONE and the builder PRIORITY_MIN with badges off, so the
     * required foreground notification stays as quiet as the system allows.
     */
    private fun createNotification(): Notification {
        val notificationId = "media_projection_channel_id"
        val builder = NotificationCompat.Builder(applicationContext, notificationId)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setNumber(0)
        val channel = NotificationChannelCompat.Builder(
            notificationId,
            NotificationManagerCompat.IMPORTANCE_NONE
        )
            .setName("media_projection_channel_name")
            .setDescription("media projection")
            .setShowBadge(false)
            .setLightsEnabled(false)
            .setVibrationEnabled(false)
            .build()
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.createNotificationChannel(channel)

        return builder.build()
    }

    @SuppressLint("Recycle")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.d("Service", "onStartCommand, flags:$flags, startId:$startId, action:$action")
        when (action) {
            ACTION_START_MEDIA_PROJECTION -> {
                // Foreground is entered synchronously, before the projection work is posted,
                // because the projection is only created later on the handler thread.
                startForeground(
                    NOTIFICATION_ID,
                    createNotification()
                )
                projectionHandler.post {
                    // If the grant Intent is missing, nothing is started, but the service stays in
                    // the foreground.
                    val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, 0) ?: 0
                    val data: Intent? = intent?.getParcelableExtra(EXTRA_DATA)
                    if (data != null) {
                        // Re-arms the first-frame gate so the new projection's first frame is
                        // processed.
                        imageGot = false
                        delayMillis = 200L
                        startProjection(resultCode, data)
                    }
                }
            }

            ACTION_CAPTURE_SNAPSHOT -> {
                // If no reader exists yet, or no new frame is queued, the snapshot does nothing.
                projectionHandler.postDelayed({
                    val image = imageReader?.acquireLatestImage()
                    if (image != null) {
                        parserText(image)
                    }
                }, 200L)
            }

            ACTION_DETECT_TEXT_START -> {

            }

            ACTION_DETECT_TEXT_STOP -> {
                // Forces the next detectText(x, y) to read and recognize a fresh frame.
                currentText = null
            }

            ACTION_REMOVE_OVERLAY -> {
            }

            else -> {}
        }

        // Not recreated after the process is killed. Capturing again needs a new start intent
        // carrying a new grant.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Posts the teardown before the looper is told to quit safely.
        stopMediaProjection()
        // The teardown posted above still runs before the projection thread ends.
        projectionHandler.looper.quitSafely()
        unregisterLocalReceiver(this)
        val manager = NotificationManagerCompat.from(applicationContext)
        manager.cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    private fun stopMediaProjection() {
        // The callback is unregistered before stop(), so that stop does not fire onStop and post a
        // second teardown. The display is released before the reader it draws into is closed.
        projectionHandler.post {
            virtualDisplay?.release()
            mediaProjection?.unregisterCallback(mediaProjectionCallback)
            mediaProjection?.stop()
            imageReader?.close()

            virtualDisplay = null
            mediaProjection = null
            imageReader = null
        }
        // These two are reset at once on the calling thread, before the posted release runs.
        isRecording = false
        currentText = null
    }

    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        val metrics = DisplayMetrics()
        val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // Real metrics include the system bars, so a 1080×2400 panel is captured at 1080×2400 in
        // full.
        windowManager.defaultDisplay.getRealMetrics(metrics)
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels

        // One RGBA_8888 buffer at 4 bytes per pixel, about 10.4 MB for 1080×2400. A new frame can
        // only arrive after the previous Image is closed.
        imageReader =
            ImageReader.newInstance(
                screenWidth,
                screenHeight,
                PixelFormat.RGBA_8888,
                1
            )

        // If mediaProjection is null, no display is created and virtualDisplay stays null.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "record_screen",
            screenWidth,
            screenHeight,
            Resources.getSystem().displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                    or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
            imageReader?.surface,
            null,
            projectionHandler
        )
        imageReader?.setOnImageAvailableListener(onImageAvailableListener, projectionHandler)
    }

    private fun startProjection(resultCode: Int, data: Intent) {
        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
        mediaProjection?.registerCallback(mediaProjectionCallback, projectionHandler)
        createVirtualDisplay()
        isRecording = true
    }

    /**
     * Receives the reader passed to the listener, not the field.
     */
    private fun isImageAvailable(imageReader: ImageReader?) {
        val image = captureSnapshot(imageReader)
        if (image == null) {
            Log.e("Service", "acquireLatestImage:null")
        } else {
            Log.d("Service", "acquireLatestImage:success")
            parserText(image)
        }
    }

    /**
     * Return the Text.TextBlock of the detected text block at(x*y)
     *
     */
    private fun detectText(x: Int, y: Int): Text.TextBlock? {
        // The cached path reuses the last recognition and reads no frame. The fresh path returns
        // null when there is no reader or no new frame.
        var textBlock: Text.TextBlock? = null
        if (currentText != null) {
            textBlock = currentText?.let { it.findBlock(x, y) }
        } else {
            val image = captureSnapshot(imageReader)
            if (image != null) {
                textBlock = detectText(image, x, y)
            }
        }
        return textBlock
    }

    private fun parserText(image: Image) {
        // use closes the Image after parsing, even if parsing throws, which frees the reader's
        // single buffer.
        image.use {
            parserTextImpl(image)
        }
    }

    private fun parserTextImpl(image: Image) {
        // A missing GlobalTranslateApi implementation is treated the same as a FAILED result.
        val state = GlobalTranslateApi.impl?.translateBitmap(applicationContext, image.toBitmap())
                ?: BitmapToTextUtil.FAILED
        //Null snapshot results, snapshot errors, etc.
        if (state == BitmapToTextUtil.FAILED) {
            failed()
        }
    }

    private fun failed() {
        // hideLoadingView is posted to the main thread, since this runs on the projection thread.
        mainHandler.post {
            hideLoadingView()
        }
    }

    /**
     * Return the Text.TextBlock of the detected text block at(x*y)
     */
    private fun detectText(
        image: Image,
        x: Int,
        y: Int
    ): Text.TextBlock? {
        // The result is cached, so later point lookups skip recognition until currentText is
        // cleared.
        val text = processImage(image)
        currentText = text
        val textBlock = text.findBlock(x, y)
        println("textBlock===${textBlock?.text}")
        log(msg = "${textBlock?.text}")
        return textBlock
    }

    private fun captureSnapshot(imageReader: ImageReader?): Image? {
        return imageReader?.acquireLatestImage()
    }

}
