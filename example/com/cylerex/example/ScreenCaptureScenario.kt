package com.cylerex.example

import android.content.res.Resources
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewModel
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.util.ScreenCaptureDevice
import com.cylerex.open.global.GlobalTranslateApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Global translate without accessibility: no system screenshot here, so the SDK asks for the
 * screen-capture consent (the user presses its button) and projects the screen (a frame with two
 * English lines) through OCR and translation onto the result screen, whose language bar translates
 * the saved result again; a second start while projecting snapshots the screen again (now showing
 * no text) without asking.
 */
fun runScreenCaptureScenario(host: ExampleHostActivity) {
    val app = host.application
    ShadowSettings.setCanDrawOverlays(true)
    val metrics = Resources.getSystem().displayMetrics

    GlobalTranslateApi.startGlobalTranslate(host)
    val ask = ScreenCaptureDevice.startedActivity(app, ProjectionPermissionActivity::class.java)
    val consent = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, ask).setup().get()
    println("capture: no system screenshot; consent asked with ${shadowOf(consent).peekNextStartedActivityForResult()?.intent?.component?.shortClassName}")
    ScreenCaptureDevice.pressConsent(consent)
    val service = ScreenCaptureDevice.startService(app)
    val notification = shadowOf(service.get()).lastForegroundNotification
    println("capture: projection service foreground=${notification != null} channel=${notification?.channelId}")

    val lines = arrayOf("Hello my friend", "The cat is very good")
    println("capture: the screen (${metrics.widthPixels}x${metrics.heightPixels}) shows ${lines.toList()}")
    ScreenCaptureDevice.showOnScreen(service.get(), ScreenCaptureDevice.screen(metrics.widthPixels, metrics.heightPixels, *lines))
    val resultIntent = ScreenCaptureDevice.startedActivity(app, MultiTranslateActivity::class.java)
    val screen = Robolectric.buildActivity(MultiTranslateActivity::class.java, resultIntent).setup()
    val result = screen.get()
    val first = ScreenCaptureDevice.waitFor("translations") { shown(result).ifEmpty { null } }
    print("capture", "recognised", ViewModelProvider(result)[MultiViewModel::class.java].multiItems.value.orEmpty()
        .map { "\"${it.text}\" at ${it.rect.toShortString()} -> \"${it.translation}\"" })
    print("capture", "result screen (${label(result)})", first)

    // the language bar: open the target picker and choose Spanish; the saved OCR result is translated again
    result.findViewById<View>(R.id.ft_dst_language_click).performClick()
    val list = result.findViewById<RecyclerView>(R.id.ft_float_language_list)
    val position = LcLanguage().languages().indexOfFirst { it.code == "es" }
    list.scrollToPosition(position)
    ScreenCaptureDevice.waitFor("language row") { list.findViewHolderForAdapterPosition(position) }.itemView.performClick()
    print("capture", "after picking 'es' (${label(result)})", ScreenCaptureDevice.waitFor("new translations") { shown(result).takeIf { it != first } })
    println("capture: translateText [good night] to de = ${GlobalTranslateApi.impl!!.translateText(app, arrayListOf("good night"), "de")?.toList()}")
    result.findViewById<View>(R.id.ft_close_ic).performClick()
    screen.pause().stop().destroy()
    GlobalTranslateApi.setLanguageTag("en", "fr")

    // the screen now shows no text; the host starts global translate again while projecting
    ScreenCaptureDevice.showOnScreen(service.get(), ScreenCaptureDevice.screen(metrics.widthPixels, metrics.heightPixels))
    ShadowToast.reset()
    GlobalTranslateApi.startGlobalTranslate(host)
    ScreenCaptureDevice.deliverNextStart(app, service) // a snapshot request, not the consent again
    val toast = ScreenCaptureDevice.waitFor("toast") { ShadowToast.getTextOfLatestToast() }
    println("capture: second start while projecting -> snapshot of a screen without text -> toast \"$toast\"")

    GlobalTranslateApi.stopGlobalTranslate(host)
    service.destroy()
    println("capture: stopped, projecting=${MediaProjectionService.isRecording()}")
}
