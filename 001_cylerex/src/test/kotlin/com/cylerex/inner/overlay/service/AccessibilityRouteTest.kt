package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.inner.media.projection.ui.BROADCAST_ACTION_FLOATING_FINISH_MULTI
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.R
import com.cylerex.translate.kv.KeyValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Robolectric tests of the accessibility route: the active window's node tree becomes the result
 * screen's items, translated from en to fr.
 */
@RunWith(RobolectricTestRunner::class)
class AccessibilityRouteTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())
    private val service = Robolectric.buildService(AccessService::class.java)
    private val translatingError = com.cylerex.inner.overlay.R.string.text_translating_error
    private val hello = MultiViewItem("Hello friend", "Bonjour ami", 1, Rect(10, 100, 500, 150))

    @Before
    fun hostStartedWithAccessibilityOn() {
        // Clears what an earlier test's setup left in the API before init runs again.
        GlobalTranslateApi.destroy()
        KeyValue.init(app)
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "fr")
        // The overlay permission is granted, and the enabled-services entry names this package's
        // AccessService as "package/class".
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService::class.java.name}")
        // Android connects the service the user turned on
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service.create().get())
    }

    @After
    fun serviceGone() {
        // Each test builds and connects its own service, so this one is torn down here.
        service.destroy()
    }

    @Test
    fun routeOpensResultScreenWithOneItemPerVisibleTextNode() {
        // Only visible nodes with text or a content description become items: the TextViews and
        // the Button's description. The ImageView, the WebView and the hidden node are left out.
        val window = node("android.widget.FrameLayout", Rect(0, 0, 1080, 1920)).apply {
            add(node("android.widget.TextView", Rect(10, 100, 500, 150), text = "Hello friend"))
            add(node("android.widget.Button", Rect(10, 200, 300, 250), desc = "Open").apply { drawingOrder = 1 })
            add(node("android.widget.TextView", Rect(10, 300, 500, 350), text = "The cat is good"))
            add(node("android.widget.ImageView", Rect(0, 400, 500, 900), desc = "cat photo"))
            add(node("android.webkit.WebView", Rect(0, 900, 500, 950), text = "web page"))
            add(node("android.widget.TextView", Rect(0, 0, 0, 0), text = "hidden").apply { isVisibleToUser = false })
        }
        // Each item holds the text, its fr translation, status 1 and the node's screen bounds, in
        // tree order.
        val items = translateScreen(window)!!.getParcelableArrayListExtra<MultiViewItem>("nodes")!!
        assertEquals(listOf(
            hello,
            MultiViewItem("Open", "Ouvrir", 1, Rect(10, 200, 300, 250)),
            MultiViewItem("The cat is good", "Le chat est bon", 1, Rect(10, 300, 500, 350)),
        ), items)
        val screen = open(items)
        // ifEmpty { null } keeps the poll going until the translations are drawn.
        assertEquals(listOf("Bonjour ami", "Ouvrir", "Le chat est bon"), waitFor { shown(screen).ifEmpty { null } })
    }

    @Test
    fun windowWithoutTextsReportsFailureAndOpensNothing() {
        val window = node("android.widget.FrameLayout", Rect(0, 0, 1080, 1920)).apply {
            add(node("android.widget.ImageView", Rect(0, 0, 500, 500), desc = "cat photo"))
        }
        // With no usable text, no screen opens and the failure shows only as a toast.
        assertNull(translateScreen(window))
        assertEquals(app.getString(translatingError), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickingAnotherTargetLanguageTranslatesTheItemsAgain() {
        val screen = open(arrayListOf(hello))
        screen.findViewById<View>(R.id.ft_dst_language_click).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.ft_float_language_list)
        val german = LcLanguage().languages().indexOfFirst { it.code == "de" }
        // The row for "de" may be off screen; scrolling to it and idling lays it out, so its view
        // holder is not null.
        list.scrollToPosition(german)
        main.idle()
        list.findViewHolderForAdapterPosition(german)!!.itemView.performClick()
        // The French text shows first, so the poll waits for exactly the German list.
        assertEquals(listOf("Hallo freund"), waitFor { shown(screen).takeIf { it == listOf("Hallo freund") } })
        assertEquals("German", screen.findViewById<TextView>(R.id.ft_dst_language).text)
        assertEquals("de", GlobalTranslateApi.getTargetLanguage())
    }

    @Test
    fun closeButtonAndFinishBroadcastCloseTheScreen() {
        // An empty translation with status -1 is drawn as the error string.
        val failed = open(arrayListOf(hello.copy(translation = "", translateStatus = -1)))
        assertEquals(listOf(app.getString(translatingError)), waitFor { shown(failed).ifEmpty { null } })
        failed.findViewById<View>(R.id.ft_close_ic).performClick()
        main.idle()
        assertTrue(failed.isFinishing)

        val other = open(arrayListOf(hello))
        // The second screen is closed by the broadcast instead of the close button.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_FINISH_MULTI))
        main.idle()
        assertTrue(other.isFinishing)
    }

    /** Starts global translate with [window] as the active window; returns the result screen's intent. */
    private fun translateScreen(window: AccessibilityNodeInfo): Intent? {
        // The service reads this tree as the active window's root.
        shadowOf(service.get()).setRootInActiveWindow(window)
        GlobalTranslateApi.startGlobalTranslate(app)
        // Robolectric records the service start but does not run it, so the recorded intent is
        // delivered by hand.
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        // Done when either the result screen was started or a toast reported failure. peek leaves
        // the intent for the return line.
        waitFor { shadowOf(app).peekNextStartedActivity() ?: ShadowToast.getLatestToast() }
        return shadowOf(app).nextStartedActivity
    }

    private fun open(items: ArrayList<MultiViewItem>): MultiTranslateActivity {
        app.startMultiTranslateActivity(items, false, true)
        // The recorded intent is passed in so its extras reach the activity.
        return Robolectric.buildActivity(MultiTranslateActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun node(cls: String, bounds: Rect, text: String? = null, desc: String? = null) =
        AccessibilityNodeInfo.obtain().apply {
            className = cls
            packageName = app.packageName
            isVisibleToUser = true
            setBoundsInScreen(bounds)
            this.text = text
            contentDescription = desc
        }

    private fun AccessibilityNodeInfo.add(child: AccessibilityNodeInfo) = shadowOf(this).addChild(child)

    /** The texts the result screen draws over the screen. */
    private fun shown(screen: Activity): List<String> {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(screen.findViewById(R.id.result_layout))
    }

    /** Runs the main looper until [get] gives a value, for at most ten seconds of background work. */
    private fun <T> waitFor(get: () -> T?): T? {
        // 10 000 ms of wall time. Each turn runs 20 ms of looper time, and the sleep lets
        // background threads progress.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            main.idleFor(Duration.ofMillis(20))
            get()?.let { return it }
            Thread.sleep(20)
        }
        // On timeout the caller gets null, and its assertEquals then fails.
        return null
    }
}
