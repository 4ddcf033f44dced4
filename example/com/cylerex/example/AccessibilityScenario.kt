package com.cylerex.example

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Global translate through accessibility: the user has turned on the SDK's accessibility service,
 * the host starts global translate, Android (played here) hands the start command to the service,
 * whose active window shows the host's texts; the result screen opens, its language bar picks
 * another target language, and its close button closes it.
 */
fun runAccessibilityScenario(host: ExampleHostActivity) {
    val app = host.application
    val main = shadowOf(Looper.getMainLooper())
    // the user turns accessibility on for the SDK's service and allows overlays
    turnAccessibilityOn(app)
    ShadowSettings.setCanDrawOverlays(true)
    // Android creates and connects the enabled accessibility service and gives it the active window
    val serviceController = Robolectric.buildService(AccessService::class.java).create()
    val service = serviceController.get()
    connect(service)
    shadowOf(service).setRootInActiveWindow(windowTree(host))

    GlobalTranslateApi.startGlobalTranslate(host)
    val started = shadowOf(app).nextStartedService
    println("access: startGlobalTranslate started ${started?.component?.shortClassName} ${started?.action}")
    service.onStartCommand(started, 0, 1)
    val resultIntent = waitFor(main) { shadowOf(app).nextStartedActivity }
    val screen = Robolectric.buildActivity(MultiTranslateActivity::class.java, resultIntent).setup()
    val result = screen.get()
    val first = waitFor(main) { shown(result).ifEmpty { null } }
    print("access", "result screen (${label(result)})", first)

    // the language bar: open the target picker and choose German
    result.findViewById<View>(R.id.ft_dst_language_click).performClick()
    pickLanguage(result, main, "de")
    print("access", "after picking 'de' (${label(result)})", waitFor(main) { shown(result).takeIf { it != first } })

    result.findViewById<View>(R.id.ft_close_ic).performClick()
    main.idle()
    println("access: close button -> result screen finishing=${result.isFinishing}")
    screen.pause().stop().destroy()
    println("access: stopGlobalTranslate on the main thread = ${GlobalTranslateApi.stopGlobalTranslate(host)}")
    var other: Boolean? = null
    thread { other = GlobalTranslateApi.stopGlobalTranslate(host) }.join()
    println("access: stopGlobalTranslate on another thread = $other")

    // the user turns accessibility off again, so the next part of the run captures the screen,
    // with the host's language pair
    GlobalTranslateApi.setLanguageTag("en", "fr")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
    serviceController.destroy()
    main.idle()
}

/** Taps a language in the open picker list, as the user scrolls to it and taps it. */
private fun pickLanguage(result: Activity, main: ShadowLooper, code: String) {
    val list = result.findViewById<RecyclerView>(R.id.ft_float_language_list)
    val position = LcLanguage().languages().indexOfFirst { it.code == code }
    list.scrollToPosition(position)
    main.idle()
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Runs the main looper until [get] gives a value, waiting at most ten seconds for background work. */
private fun <T> waitFor(main: ShadowLooper, get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        main.idleFor(Duration.ofMillis(20))
        get()?.let { return it }
        Thread.sleep(20)
    }
    error("nothing came within ten seconds")
}
