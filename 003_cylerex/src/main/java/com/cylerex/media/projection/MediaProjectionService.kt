/*
 * Runs a foreground service that turns a user-granted screen-capture token into a MediaProjection,
 * mirrors the screen into an ImageReader through a virtual display, and answers text lookups at
 * screen coordinates. Start intents arrive through onStartCommand, and bound clients call
 * MediaProjectionBinder.detectText. Setup, snapshot capture and teardown are posted to the
 * projection_handler thread, while loading-view changes are posted to the main thread. The last ML
 * Kit Text result is cached in currentText, so later lookups reuse it until a stop action,
 * teardown or a fresh capture replaces it. A local package-changed broadcast tears the projection
 * down when the reported package is not in FloatingManager's media projection list.
 */
package com.cylerex.media.projection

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
import com.google.mlkit.vision.text.Text.TextBlock
import com.cylerex.media.projection.widget.hideLoadingView
import com.cylerex.media.projection.widget.showLoadingView
import com.cylerex.overlay.view.FloatingManager
import com.zaz.translate.log.log

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

class MediaProjectionService : Service() {
  private val mediaProjectionManager: MediaProjectionManager by lazy {
    getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
  }

  /**
   * One background looper shared by projection start, snapshot capture, the projection stop
   * callback, virtual display events and image-available callbacks, so this work runs one task at
   * a time in the order it was posted.
   */
  private val projectionHandler by lazy {
    HandlerThread("projection_handler").apply {
      start()
    }.let {
      Handler(it.looper)
    }
  }

  private val mainHandler by lazy {
    Handler(Looper.getMainLooper())
  }

  private var virtualDisplay: VirtualDisplay? = null
  private var imageReader: ImageReader? = null
  private var mediaProjection: MediaProjection? = null

  /**
   * Cached recognition result; while it is non-null, detectText searches it instead of grabbing a
   * new frame.
   */
  private var currentText: Text? = null

  private val localReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED") {
        val currentPackage = intent?.getStringExtra("extra_package_name")
        // Any package outside the media projection list ends capture and drops the foreground
        // state.
        if (!FloatingManager.mediaProjectionPackageList().contains(currentPackage)) {
          stopForeground(true)
          stopMediaProjection()
        }
      }
    }
  }

  /**
   * Each bind returns a new binder that wraps the bind intent, and clients use it for synchronous
   * coordinate lookups.
   */
  override fun onBind(intent: Intent): IBinder {
    return MediaProjectionBinder(intent)
  }

  override fun onCreate() {
    super.onCreate()
    registerLocalReceiver()
  }

  private fun Context.registerLocalReceiver() {
    LocalBroadcastManager.getInstance(this)
      .registerReceiver(localReceiver, IntentFilter("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"))
  }

  private fun Context.unregisterLocalReceiver() {
    LocalBroadcastManager.getInstance(this)
      .unregisterReceiver(localReceiver)
  }

  /**
   * The channel uses IMPORTANCE_NONE and the notification uses minimum priority with no badge, so
   * the notification that foreground mode requires stays as quiet as possible.
   */
  private fun createNotification(): Notification {
    val channelId = "media_projection_channel_id"
    val notification = NotificationCompat.Builder(applicationContext, channelId)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
      .setNumber(0)
      .build()

    val notificationChannel = NotificationChannelCompat.Builder(
      channelId,
      NotificationManagerCompat.IMPORTANCE_NONE
    )
      .setName("media_projection_channel_name")
      .setDescription("media projection")
      .setShowBadge(false)
      .setLightsEnabled(false)
      .setVibrationEnabled(false)
      .build()
    val nmc = NotificationManagerCompat.from(applicationContext)
    nmc.createNotificationChannel(notificationChannel)
    return notification
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START_MEDIA_PROJECTION -> {
        // The service enters the foreground before the projection is requested, and the setup work
        // is then posted to the projection thread.
        startForeground(NOTIFICATION_ID, createNotification())
        projectionHandler.post {
          // A missing result code defaults to 0, and a missing data intent skips projection setup
          // while the service stays in the foreground.
          val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
          val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)

          if (data != null) {
            startProjection(resultCode, data)
          }
        }
      }
      ACTION_CAPTURE_SNAPSHOT -> {
        projectionHandler.post {
          // Does nothing when no reader exists yet or no new frame has arrived since the last
          // acquire.
          imageReader?.run {
            acquireLatestImage()?.run {
              parserText()
            }
          }
        }
      }
      ACTION_DETECT_TEXT_STOP -> {
        // Drops the cache so the next lookup captures and recognizes a fresh frame.
        currentText = null
      }
      ACTION_REMOVE_OVERLAY -> {

      }
      ACTION_DETECT_TEXT_START -> {

      }
    }
    return START_NOT_STICKY
  }

  /**
   * Releases capture resources, stops listening for package changes and removes the foreground
   * notification.
   */
  override fun onDestroy() {
    stopMediaProjection()
    unregisterLocalReceiver()
    NotificationManagerCompat.from(applicationContext)
      .cancel(NOTIFICATION_ID)
    super.onDestroy()
  }

  /**
   * Releases the virtual display first so it stops drawing into the reader's surface. It then
   * unregisters the callback before stopping the projection, so stop does not re-enter this method
   * through onStop, and closes the reader last. The flag and cache are cleared at once on the
   * calling thread, while the releases wait their turn on projection_handler.
   */
  private fun stopMediaProjection() {
    projectionHandler.post {
      virtualDisplay?.release()
      mediaProjection?.unregisterCallback(mediaProjectionCallback)
      mediaProjection?.stop()
      imageReader?.close()
      virtualDisplay = null
      mediaProjection = null
      imageReader = null
    }
    isRecording = false
    currentText = null
  }

  private val onImageAvailableListener = ImageReader.OnImageAvailableListener {
  }

  /**
   * Runs the same teardown when the system ends the projection, for example when the user revokes
   * capture.
   */
  private val mediaProjectionCallback = object : MediaProjection.Callback() {
    override fun onStop() {
      super.onStop()
      stopMediaProjection()
    }
  }

  @SuppressLint("WrongConstant")
  private fun createVirtualDisplay() {
    // Real metrics cover the full physical screen, including system bars, so a 1080x2400 panel is
    // captured at 1080x2400 even if the app window is smaller.
    val realMetrics = DisplayMetrics().also {
      (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
    }
    val width = realMetrics.widthPixels
    val height = realMetrics.heightPixels
    // With maxImages set to 1, only the most recent frame is held for acquireLatestImage.
    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)

    virtualDisplay = mediaProjection?.createVirtualDisplay(
      "record_screen",
      width, height, Resources.getSystem().displayMetrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
      imageReader?.surface, null, projectionHandler
    )

    imageReader?.setOnImageAvailableListener(onImageAvailableListener, projectionHandler)
  }

  /**
   * Registers the stop callback on projection_handler before creating the display, so a projection
   * the system ends is cleaned up on the same thread.
   */
  private fun startProjection(resultCode: Int, data: Intent) {
    mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
    mediaProjection?.registerCallback(mediaProjectionCallback, projectionHandler)
    createVirtualDisplay()
    isRecording = true
  }

  /**
   * Searches the cached result when there is one. Otherwise it grabs the newest frame, recognizes
   * it, caches the result and searches it, and it returns null when no frame is available. It runs
   * on the binder caller's thread, not on projection_handler.
   */
  private fun detectText(x: Int, y: Int): TextBlock? {
    return if (currentText != null) {
      currentText?.let { findBlock(it, x, y) }
    } else {
      imageReader.captureSnapshot()?.detectText(x, y)
    }
  }

  /**
   * Posts the loading view show and hide to the main thread around processImage, which runs on the
   * current thread between them.
   */
  private fun Image.parserText() {
    mainHandler.post {
      showLoadingView()
    }
    processImage()
    mainHandler.post {
      hideLoadingView()
    }
  }

  /**
   * Replaces the cached result before searching, so later lookups reuse this frame.
   */
  private fun Image.detectText(x: Int, y: Int): TextBlock? {
    val text = processImage()
    currentText = text
    val textBlock = findBlock(text, x, y)
    println("textBlock===" + textBlock?.text)

    log(msg = textBlock?.text.toString())
    return textBlock

  }

  private fun ImageReader?.captureSnapshot(): Image? {
    // Returns null if no new image is available.
    return this?.acquireLatestImage()
  }

  inner class MediaProjectionBinder(val intent: Intent) : Binder() {
    fun detectText(x: Int, y: Int): TextBlock? {
      return this@MediaProjectionService.detectText(x, y)
    }
  }

  companion object {
    /**
     * Single-thread coroutine dispatcher named media, created on first access and shared across
     * the process.
     */
    val singleThreadContext: ExecutorCoroutineDispatcher by lazy {
      newSingleThreadContext("media")
    }

    /**
     * Readable from anywhere in the process, but only this service changes it: it is set after
     * projection start and cleared on teardown.
     */
    var isRecording = false
      private set
  }
}
