package com.cylerex.inner.util

import android.app.Application
import android.content.res.Resources
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.MultiViewModel
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Global translate without accessibility: consent, projection, OCR, translation, result screen. */
@RunWith(RobolectricTestRunner::class)
class ScreenCaptureRouteTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Frames are drawn at the full system display size.
     */
    private val metrics = Resources.getSystem().displayMetrics
    /**
     * Set only once consent has created the service. It stays null when a test fails before that,
     * hence the ?. in tearDown.
     */
    private var service: ServiceController<MediaProjectionService>? = null

    @Before
    fun setUp() {
        // GlobalTranslateApi is process-wide and ignores init while a session is open: start closed
        GlobalTranslateApi.destroy()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "fr")
        // Without overlay permission, start reports -100 (see GlobalTranslateApiTest) instead of
        // asking for consent.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.stopGlobalTranslate(app)
        service?.destroy()
    }

    private fun screen(vararg lines: String) = ScreenCaptureDevice.screen(metrics.widthPixels, metrics.heightPixels, *lines)

    /** The host starts global translate, the user consents, and the screen shows [lines]. */
    private fun consentAndShow(vararg lines: String): MediaProjectionService {
        GlobalTranslateApi.startGlobalTranslate(app)
        val ask = ScreenCaptureDevice.startedActivity(app, ProjectionPermissionActivity::class.java)
        // setup() runs the activity to resumed, where it asks for consent. pressConsent answers
        // that request.
        ScreenCaptureDevice.pressConsent(Robolectric.buildActivity(ProjectionPermissionActivity::class.java, ask).setup().get())
        // Kept in [service] so that tearDown destroys it even when the frame is never read.
        return ScreenCaptureDevice.startService(app).also { service = it }.get()
            .also { ScreenCaptureDevice.showOnScreen(it, screen(*lines)) }
    }

    private fun resultItems(): List<MultiViewItem> {
        // This takes whatever activity starts next, so the check below fails if anything but the
        // result screen comes first.
        val intent = ScreenCaptureDevice.waitFor("started activity") { shadowOf(app).nextStartedActivity }
        assertEquals(MultiTranslateActivity::class.java.name, intent.component?.className)
        val result = Robolectric.buildActivity(MultiTranslateActivity::class.java, intent).setup().get()
        // Gives an empty list when the view model holds no items, so the checks fail on the
        // content rather than on a null.
        return ViewModelProvider(result)[MultiViewModel::class.java].multiItems.value.orEmpty()
    }

    @Test
    fun consentProjectsTheScreenOntoTheResultScreen() {
        consentAndShow("Hello my friend", "The cat is very good")
        val items = resultItems()
        assertEquals(listOf("Bonjour my ami", "Le chat est very bon"), items.map { it.translation })
        // the lines were drawn with their baselines at y 120 and 200
        assertTrue(items[0].rect.toShortString(), items[0].rect.contains(20, 110))
        // Both points lie at x 20, 10 px above a baseline (110 and 190). That places them inside
        // 28 px glyphs that start at x 10.
        assertTrue(items[1].rect.toShortString(), items[1].rect.contains(20, 190))
        // the loading overlay put up for the work is gone with the result screen up
        assertFalse(loadingShown())
    }

    /**
     * The loading overlay is found by its animation view among all windows that the shadow window
     * manager holds.
     */
    private fun loadingShown() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.any { it.findViewById<View>(R.id.mp_animation_view) != null }

    @Test
    fun aSecondStartWhileProjectingSnapshotsWithoutAsking() {
        val projection = consentAndShow()
        // a frame without text ends in the failure toast
        val toast = ScreenCaptureDevice.waitFor("toast") { ShadowToast.getTextOfLatestToast() }
        assertEquals(app.getString(R.string.network_unavailable), toast)
        // The new content goes on screen before the second start, so the snapshot sees "Good
        // night" and not the blank frame.
        ScreenCaptureDevice.showOnScreen(projection, screen("Good night"))
        GlobalTranslateApi.startGlobalTranslate(app)
        // Android hands a second start to the running service rather than creating another. Here
        // the test has to hand it over.
        ScreenCaptureDevice.deliverNextStart(app, service!!)
        // the next activity started is the result screen, not the consent again
        assertEquals(listOf("Bon nuit"), resultItems().map { it.translation })
    }

    @Test
    fun theSavedResultIsTranslatedAgainAndRecognisedAgain() {
        consentAndShow("Hello my friend", "The cat is very good")
        // Waits until the first result screen has started, so a result exists for both re-runs to
        // work on.
        ScreenCaptureDevice.startedActivity(app, MultiTranslateActivity::class.java)
        val impl = GlobalTranslateApi.impl!!
        // The target changes to German only after the first round. Both re-runs must use the new
        // pair.
        GlobalTranslateApi.setLanguageTag("en", "de")
        val expected = listOf("Hallo my freund", "Der katze ist very gut")
        // translations is read as soon as the call returns. The check holds only if reTranslate
        // calls onDoneTranslate before it returns.
        assertEquals(expected, Done().also { impl.reTranslate(it) }.translations)
        // The same holds for reOcrTranslate.
        assertEquals(expected, Done().also { impl.reOcrTranslate(it) }.translations)
    }

    private class Done : ITranslateCallback {
        var translations: List<String?>? = null
        override fun onStartTranslate() {}
        override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) {
            // Gives null when success is false, even if nodes came, so a failed run never equals
            // the expected list.
            translations = nodes?.takeIf { success }?.map { it.translation }
        }
        override fun onCancel() {}
    }
}
