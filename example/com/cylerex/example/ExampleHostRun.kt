package com.cylerex.example

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import androidx.startup.InitializationProvider
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * Starts the SDK in the example host under Robolectric, which plays Android, and prints what the
 * SDK did at that start. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {

    @Test
    fun run() {
        // Android creates the manifest's providers (androidx.startup → GtInitializer) at app start
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // setup() runs onCreate through onResume, so init and the open broadcast both happen here.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val wm = host.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Looked up anew on each call, because the bubble is added to the window manager only at
        // some later point.
        fun bubble() = Shadow.extract<ShadowWindowManagerImpl>(wm).views
            .filterIsInstance<FloatingContainer>().firstOrNull()
        // the bubble's state machine and window parameters work off the main thread: run frames until it is shown
        val end = System.currentTimeMillis() + 20_000
        // Stops once the bubble is attached or after 20 s of real time. The prints then show what
        // was reached.
        while (bubble()?.isAttachedToWindow != true && System.currentTimeMillis() < end) {
            // 16 ms per step is about one frame at 60 Hz.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        println("host: GlobalTranslateApi.isInit=${GlobalTranslateApi.isInit()}")
        println("host: language pair ${GlobalTranslateApi.getSourceLanguage()} -> ${GlobalTranslateApi.getTargetLanguage()}")
        // as? gives null when the bubble is missing or its params are not window params, and then
        // "none" is printed.
        val params = bubble()?.layoutParams as? WindowManager.LayoutParams
        println("host: bubble state=${FloatingStateMachine.currentState()?.name} window=" +
            if (params == null) "none" else "${params.width}x${params.height} at ${params.x},${params.y}")
    }
}
