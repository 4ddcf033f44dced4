package com.cylerex.open.global

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.cylerex.inner.ApiImpl
import com.cylerex.inner.media.projection.widget.showLoadingView
import com.cylerex.inner.overlay.R
import com.cylerex.translate.kv.KeyValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Codes are kept in arrival order. Tests compare whole lists, so an extra or missing report
     * shows.
     */
    private val codes = ArrayList<Int>()
    private val callback = object : ICallback {
        override fun callback(code: Int, message: String?) { codes.add(code) }
    }

    @Before
    fun newProcess() {
        // the objects outlive a test (androidx.startup runs GtInitializer once per JVM): each test
        // starts as a new process would, with the store of its own app
        GlobalTranslateApi.destroy()
        KeyValue.init(app)
    }

    @Test
    fun initRunsOnceUntilDestroy() {
        ShadowSettings.setCanDrawOverlays(false)
        GlobalTranslateApi.init("key", "secret", callback)
        // Had this init been taken, the null callback would have silenced the error below.
        GlobalTranslateApi.init("key", "secret", null)
        assertTrue(GlobalTranslateApi.isInit())
        GlobalTranslateApi.startGlobalTranslate(app)
        // the second init was ignored, so the first callback still hears the error
        assertEquals(listOf(-100), codes)
        GlobalTranslateApi.destroy()
        assertFalse(GlobalTranslateApi.isInit())
        // After destroy no callback is registered, so the list stays at one -100.
        GlobalTranslateApi.startGlobalTranslate(app)
        assertEquals(listOf(-100), codes)
    }

    @Test
    fun startReportsMissingKeySecretOrOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        // An empty key gives -102 and an empty secret -103. With both set, the overlay check fails
        // with -100.
        for ((key, secret) in listOf("" to "secret", "key" to "", "key" to "secret")) {
            // Destroy comes first in every round, or the new init would be ignored.
            GlobalTranslateApi.destroy()
            GlobalTranslateApi.init(key, secret, callback)
            GlobalTranslateApi.startGlobalTranslate(app)
        }
        assertEquals(listOf(-102, -103, -100), codes)
    }

    @Test
    fun languagePairIsSavedForLaterSessions() {
        GlobalTranslateApi.init("key", "secret", callback)
        GlobalTranslateApi.setLanguageTag("de", "es")
        assertEquals("de" to "es", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
        // null clears the pair in memory only; a new session reads the saved pair back
        GlobalTranslateApi.setLanguageTag(null, null)
        val next = ApiImpl()
        assertEquals("de" to "es", next.getSourceLanguage() to next.getTargetLanguage())
    }

    @Test
    @Config(qualifiers = "fr")
    fun defaultPairFollowsTheSystemLanguageAndNeverRepeatsIt() {
        GlobalTranslateApi.init("key", "secret", callback)
        // Nulls make the pair fall back to the default built from the system language, which the
        // qualifier sets to fr.
        GlobalTranslateApi.setLanguageTag(null, null)
        ApiImpl().run { assertEquals("fr" to "en", getSourceLanguage() to getTargetLanguage()) }
        // a saved target equal to the system language moves the source to English
        KeyValue.defaultSharedPrefer()!!.edit().putString("KEY_LANGUAGE_TO", "fr").commit()
        ApiImpl().run { assertEquals("en" to "fr", getSourceLanguage() to getTargetLanguage()) }
    }

    @Test
    fun stopWorksOnlyOnTheMainThread() {
        GlobalTranslateApi.init("key", "secret", callback)
        app.showLoadingView()
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val loading = Shadow.extract<ShadowWindowManagerImpl>(wm).views.last()
        var fromOtherThread: Boolean? = null
        // join() waits for the thread, so fromOtherThread is set before the check.
        thread { fromOtherThread = GlobalTranslateApi.stopGlobalTranslate(app) }.join()
        assertEquals(false, fromOtherThread)
        // The call off the main thread returned false and left the loading view attached.
        assertTrue(loading.parent != null)
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertNull(loading.parent)
        // the sweep stops with the view
        val sweep = loading.findViewById<View>(R.id.mp_animation_view)
        val y = sweep.translationY
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The sweep is sampled before and after 500 ms of main-looper time. An unchanged value
        // means its animation no longer moves it.
        assertEquals(y, sweep.translationY)
    }
}
