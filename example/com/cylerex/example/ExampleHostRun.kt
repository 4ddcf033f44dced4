package com.cylerex.example

import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the SDK in the example host under Robolectric, which plays Android and the device, and
 * prints what the SDK puts on the screen. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {

    @Test
    fun run() {
        // Android creates the manifest's providers (androidx.startup → GtInitializer) at app start
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("host: GlobalTranslateApi.isInit=${com.cylerex.open.global.GlobalTranslateApi.isInit()}")
        runAccessibilityScenario(host)
        runScreenCaptureScenario(host)
        runAidlScenario(host)
        runBubbleScenario(host)
        runPopupScenario(host)
        println("host: done")
    }
}
