package com.cylerex.example

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewModel
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import kotlin.concurrent.thread

/**
 * Global translate through accessibility: the user has turned on the SDK's accessibility service,
 * the host starts global translate, Android (played here) hands the start command to the service,
 * whose active window shows the host's two texts; the result screen opens, its language bar picks
 * another target language, and its close button closes it.
 */
fun runAccessibilityScenario(host: ExampleHostActivity) {
    val app = host.application
    val main = shadowOf(Looper.getMainLooper())
    // the user turns accessibility on for the SDK's service and allows overlays
    Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${AccessService::class.java.name}")
    ShadowSettings.setCanDrawOverlays(true)
    // Android creates and connects the enabled accessibility service
    val serviceController = Robolectric.buildService(AccessService::class.java).create()
    val service = serviceController.get()
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(service)
    // the active window: the host's screen with its texts
    shadowOf(service).setRootInActiveWindow(windowTree(host))

    GlobalTranslateApi.startGlobalTranslate(host)
    val started = shadowOf(app).nextStartedService
    println("access: started service ${started?.component?.className} action=${started?.action}")
    service.onStartCommand(started, 0, 1)
    val resultIntent = waitFor(main) { shadowOf(app).nextStartedActivity }
    val result = Robolectric.buildActivity(MultiTranslateActivity::class.java, resultIntent).setup().get()
    printItems(result, "result screen")

    // the language bar: open the target picker and choose German
    val before = items(result)
    result.findViewById<View>(R.id.ft_dst_language_click).performClick()
    pickLanguage(result, "de")
    waitFor(main) { items(result).takeIf { it != before } }
    printItems(result, "after choosing 'de'")
    println("access: language pair now ${GlobalTranslateApi.getSourceLanguage()} -> ${GlobalTranslateApi.getTargetLanguage()}")

    result.findViewById<View>(R.id.ft_close_ic).performClick()
    main.idle()
    println("access: close button -> result screen finishing=${result.isFinishing}")

    println("access: stopGlobalTranslate on main thread = ${GlobalTranslateApi.stopGlobalTranslate(host)}")
    var other: Boolean? = null
    thread { other = GlobalTranslateApi.stopGlobalTranslate(host) }.join()
    println("access: stopGlobalTranslate on another thread = $other")

    // the user turns accessibility off again, so the next part of the run captures the screen
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
    serviceController.destroy()
    main.idle()
}

/** The node tree Android gives an accessibility service for the host's screen. */
private fun windowTree(host: Activity): AccessibilityNodeInfo {
    val content = host.findViewById<ViewGroup>(android.R.id.content)
    val texts = ArrayList<TextView>()
    fun collect(v: View) {
        if (v is TextView) texts.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(content)
    return AccessibilityNodeInfo.obtain().apply {
        className = FrameLayout::class.java.name
        packageName = host.packageName
        isVisibleToUser = true
        texts.forEach { shadowOf(this).addChild(it.createAccessibilityNodeInfo()) }
    }
}

private fun items(result: MultiTranslateActivity) =
    ViewModelProvider(result)[MultiViewModel::class.java].multiItems.value.orEmpty().map { it.copy() }

private fun printItems(result: MultiTranslateActivity, title: String) {
    println("access: $title:")
    items(result).forEach {
        println("access:   \"${it.text}\" -> \"${it.translation}\" status=${it.translateStatus} at ${it.rect.toShortString()}")
    }
}

/** Taps a language in the open picker list, as the user scrolls to it and taps it. */
private fun pickLanguage(result: Activity, code: String) {
    val list = result.findViewById<RecyclerView>(R.id.ft_float_language_list)
    val position = LcLanguage().languages().indexOfFirst { it.code == code }
    list.scrollToPosition(position)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 900)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** Runs the main looper until [get] gives a value, waiting at most ten seconds for background work. */
private fun <T> waitFor(main: ShadowLooper, get: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        main.idle()
        get()?.let { return it }
        Thread.sleep(20)
    }
    error("nothing came within ten seconds")
}
