package com.cylerex.inner.util

import android.app.ActivityOptions
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import com.cylerex.inner.media.projection.MediaProjectionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Test plumbing that plays the device for the screen-capture route under Robolectric: the user
 * pressing the consent dialog's button, Android creating the started service, and the screen that
 * the virtual display mirrors into the service's ImageReader.
 */
internal object ScreenCaptureDevice {

    /**
     * Moves the clock on in steps of 50 ms (delayed work on the main and background loopers runs as
     * it falls due) until [get] gives a value, waiting at most 30 s for background work.
     */
    fun <T> waitFor(what: String, get: () -> T?): T {
        // The wall clock bounds the wait to 30 s. [get] is tried after every 50 ms step, so a
        // value that is already there is returned after the first step.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            // The real pause gives threads outside the main looper time to finish before [get] is
            // tried again.
            Thread.sleep(20)
        }
        // Throws IllegalStateException with [what] in the message, so a timeout names what never
        // came.
        error("no $what within 30 s")
    }

    /** The next activity started for [cls], as Android takes it from the start queue. */
    fun startedActivity(app: Application, cls: Class<*>): Intent = waitFor(cls.simpleName) {
        // nextStartedActivity removes the intent from the queue, so a start for another class
        // taken here is dropped, not kept for a later call.
        shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name }
    }

    /** The user presses "Start now" in the system's consent dialog that [activity] opened. */
    fun pressConsent(activity: ComponentActivity) {
        // receiveResult matches its answer against this request, so the request has to be taken
        // first.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Popped and dropped, so the plain start queue no longer holds the request.
        shadowOf(activity).nextStartedActivity // the dialog is on screen now
        // the system answers with its projection token in the result data
        val data = Intent().putExtras(Bundle().apply { putBinder(EXTRA_MEDIA_PROJECTION, SystemProjection()) })
        // RESULT_OK together with the binder under EXTRA_MEDIA_PROJECTION is the answer the
        // consent dialog gives when the user agrees.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, data)
    }

    /** Android creates the projection service for its next start and hands it the start intent. */
    fun startService(app: Application): ServiceController<MediaProjectionService> =
        Robolectric.buildService(MediaProjectionService::class.java, nextStart(app)).create().startCommand(0, 1)

    /** The next start of the projection service, as Android takes it from the start queue. */
    private fun nextStart(app: Application): Intent = waitFor("started service") {
        shadowOf(app).nextStartedService?.takeIf { it.component?.className == MediaProjectionService::class.java.name }
    }

    /** Hands the service another start intent, as Android does for a running service. */
    fun deliverNextStart(app: Application, controller: ServiceController<MediaProjectionService>) {
        // Start id 2 follows the 1 given at the first start, since every start command gets a new
        // id.
        controller.withIntent(nextStart(app)).startCommand(0, 2)
    }

    /** The screen shows [frame]: the virtual display draws it into the surface it mirrors into. */
    fun showOnScreen(service: MediaProjectionService, frame: Bitmap) {
        // recording is set once the display mirrors into the reader and its listener is set
        val reader = waitFor("virtual display") {
            // Until recording is on, the field may hold no reader yet, or one that is not yet
            // wired to the display.
            if (!MediaProjectionService.isRecording()) return@waitFor null
            // The private field is read by reflection, so renaming imageReader breaks this helper
            // at run time rather than at compile time.
            MediaProjectionService::class.java.getDeclaredField("imageReader")
                .apply { isAccessible = true }.get(service) as ImageReader?
        }
        val surface = reader.surface
        // the host graphics draw into an ImageReader's surface only through the hardware canvas
        val canvas = surface.lockHardwareCanvas()
        // Drawn at 0,0 without scaling. The tests size their frames to the display metrics, so
        // text positions carry over as drawn.
        canvas.drawBitmap(frame, 0f, 0f, null)
        // Posting hands the frame to the reader. Until it is posted, no image is available to the
        // service.
        surface.unlockCanvasAndPost(canvas)
    }

    /** A screen of [width]x[height] px showing [lines] in large black letters on white, or nothing. */
    fun screen(width: Int, height: Int, vararg lines: String): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
            // Line i has its baseline at 120 + 80·i (120, 200, 280…) and starts 10 px from the
            // left.
            lines.forEachIndexed { i, line -> canvas.drawText(line, 10f, 120f + i * 80f, paint) }
        }

    private const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"

    /** The system's grant for one projection, as the consent dialog returns it. */
    private class SystemProjection : Binder(), IMediaProjection {
        init {
            // Registering the local interface makes queryLocalInterface give this object itself,
            // so Stub.asInterface returns it rather than a proxy.
            attachInterface(this, IMediaProjection.Stub.DESCRIPTOR)
        }

        override fun asBinder() = this
        override fun start(callback: IMediaProjectionCallback?) {}
        override fun stop() {}
        override fun canProjectAudio() = false
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        /**
         * Flags pass through unchanged.
         */
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        override fun registerCallback(callback: IMediaProjectionCallback?) {}
        override fun unregisterCallback(callback: IMediaProjectionCallback?) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun getTaskId() = -1
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun setTaskId(taskId: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(displayId: Int) {}
    }
}
