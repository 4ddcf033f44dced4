package com.cylerex.example

import android.content.res.Resources
import androidx.lifecycle.ViewModelProvider
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.MultiViewModel
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.util.ScreenCaptureDevice
import com.cylerex.open.global.GlobalTranslateApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Global translate without accessibility: no system screenshot here, so the SDK asks for the
 * screen-capture consent (the user presses its button), projects the screen (a frame with two
 * English lines) through OCR and translation onto the result screen; a second start while
 * projecting snapshots the screen again (now showing no text) without asking.
 */
fun runScreenCaptureScenario(host: ExampleHostActivity) {
    val app = host.application
    ShadowSettings.setCanDrawOverlays(true)
    val metrics = Resources.getSystem().displayMetrics

    GlobalTranslateApi.startGlobalTranslate(host)
    val ask = ScreenCaptureDevice.startedActivity(app, ProjectionPermissionActivity::class.java)
    val consent = Robolectric.buildActivity(ProjectionPermissionActivity::class.java, ask).setup().get()
    println("capture: consent asked with ${shadowOf(consent).peekNextStartedActivityForResult()?.intent?.component?.className}")
    ScreenCaptureDevice.pressConsent(consent)
    val service = ScreenCaptureDevice.startService(app)
    val notification = shadowOf(service.get()).lastForegroundNotification
    println("capture: projection service foreground=${notification != null} channel=${notification?.channelId}")

    ScreenCaptureDevice.showOnScreen(service.get(), ScreenCaptureDevice.screen(
        metrics.widthPixels, metrics.heightPixels, "Hello my friend", "The cat is very good"))
    val resultIntent = ScreenCaptureDevice.startedActivity(app, MultiTranslateActivity::class.java)
    val result = Robolectric.buildActivity(MultiTranslateActivity::class.java, resultIntent).setup().get()
    println("capture: result screen:")
    ViewModelProvider(result)[MultiViewModel::class.java].multiItems.value.orEmpty().forEach(::printItem)

    val impl = GlobalTranslateApi.impl!!
    val reTranslated = CallbackResult().also { impl.reTranslate(it) }
    println("capture: reTranslate ok=${reTranslated.success}:")
    reTranslated.items.forEach(::printItem)
    println("capture: translateText to es = ${impl.translateText(app, arrayListOf("good night"), "es")?.toList()}")

    // the screen now shows no text; the host starts global translate again while projecting
    ScreenCaptureDevice.showOnScreen(service.get(), ScreenCaptureDevice.screen(metrics.widthPixels, metrics.heightPixels))
    ShadowToast.reset()
    GlobalTranslateApi.startGlobalTranslate(host)
    ScreenCaptureDevice.deliverNextStart(app, service)
    val toast = ScreenCaptureDevice.waitFor("toast") { ShadowToast.getTextOfLatestToast() }
    println("capture: second start asked again=${shadowOf(app).peekNextStartedActivity() != null}, toast \"$toast\"")

    GlobalTranslateApi.stopGlobalTranslate(host)
    service.destroy()
    result.finish()
}

private fun printItem(it: MultiViewItem) =
    println("capture:   \"${it.text}\" -> \"${it.translation}\" at ${it.rect.toShortString()}")

private class CallbackResult : ITranslateCallback {
    var success = false
    var items: List<MultiViewItem> = emptyList()
    override fun onStartTranslate() {}
    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
        this.success = success
        items = nodes.orEmpty()
    }
    override fun onCancel() {}
}
