package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import com.cylerex.inner.overlay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Popup tests on an SDK started as a host would start it, with a TTS engine that reports speaking.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SpeakingTextToSpeech::class])
class OverlayPopupTest {

    /**
     * The text's screen bounds. The simple popup covers exactly this rect, and the general popup
     * sits above its top.
     */
    private val rect = Rect(40, 600, 600, 660)
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The window is added first, then filled with the text, the host package and the rect.
     */
    private fun <T : OverlayImpl> T.shown(text: String) = apply {
        addContentView(0, 0)
        updateContentView(text, "com.example.host", rect)
    }

    @Test
    fun generalPopupShowsTranslationAndItsButtonsAct() {
        val popup = GeneralOverlayView(startSdkLikeHost()).shown("Hello my friend")
        val sent = popup.context.recordBroadcasts("BROADCAST_ACTION_CLIPBOARD_TEXT", "BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD")
        val view = popup.contentView
        idleUntil("translation") { view.findViewById<View>(R.id.ll_menu).visibility == View.VISIBLE }
        assertEquals("Bonjour my ami", view.text(R.id.tv_translation))
        assertTrue((view.layoutParams as WindowManager.LayoutParams).y < rect.top) // above the text

        // local broadcasts are delivered from the main looper
        view.findViewById<View>(R.id.btn_copy).performClick(); main.idle()
        assertEquals("Bonjour my ami", sent.single().getStringExtra("text"))
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())

        view.findViewById<View>(R.id.btn_voice).performClick()
        // The first tap speaks in fr, and the second stops the speech.
        assertEquals("Bonjour my ami" to "fr", ttsEngine().lastSpokenText to ttsEngine().currentLanguage.language)
        view.findViewById<View>(R.id.btn_voice).performClick()
        assertTrue(ttsEngine().isStopped)

        view.findViewById<View>(R.id.btn_star).performClick(); main.idle()
        // Starring sends a record update with isChecked true.
        assertTrue(sent.last().getBooleanExtra("isChecked", false))

        view.findViewById<View>(R.id.btn_shared).performClick()
        val chooser = shadowOf(popup.context as android.app.Application).nextStartedActivity
        // The chooser carries the text intent as EXTRA_INTENT.
        assertEquals("Bonjour my ami", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(view.isAttachedToWindow)
    }

    @Test
    fun generalPopupShowsTheFailureStateWhenTranslationFails() {
        // the stand-in has no words for "ja": the translation comes back failed
        val popup = GeneralOverlayView(startSdkLikeHost(secondLanguage = "ja"))
        val failed = popup.context.recordBroadcasts(OverlayImpl.ACTION_OVERLAY_TRANSLATE_ERROR)
        val view = popup.shown("Hello my friend").contentView
        idleUntil("failure") { failed.isNotEmpty() }
        assertEquals("Translation failed", view.text(R.id.tv_translation))
        // The failure state swaps in its own color and hides the buttons.
        assertEquals(popup.context.getColor(R.color.color_floating_failure), view.findViewById<TextView>(R.id.tv_translation).currentTextColor)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_menu).visibility)
        // a touch outside closes it
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertFalse(view.isAttachedToWindow)
    }

    @Test
    fun simplePopupDrawsTranslationOverTheTextAndATapSendsItAndCloses() {
        val popup = SimpleOverlayView(startSdkLikeHost())
        val clicks = popup.context.recordBroadcasts(BROADCAST_SIMPLE_CLICK)
        val view = popup.shown("The cat is very good").contentView
        idleUntil("translation") { view.text(R.id.tv_translation).isNotEmpty() }
        assertEquals("Le chat est very bon", view.text(R.id.tv_translation))
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(Rect(rect), Rect(params.x, params.y, params.x + params.width, params.y + params.height))
        // The hint appears after a delay. Showing it writes false to the preference, so it shows
        // once.
        main.idleFor(java.time.Duration.ofMillis(500))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lottie_guide).visibility) // the one-time hint
        assertFalse(popup.context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
            .getBoolean("key_overlay_text_is_show_click_guide", true))

        view.performClick(); main.idle()
        assertEquals(listOf("The cat is very good", "en", "Le chat est very bon", "fr"),
            listOf("source_text", "source_language", "target_text", "target_language").map { clicks.single().getStringExtra(it) })
        assertFalse(view.isAttachedToWindow)
    }

    @Test
    fun speechPopupReadsTheTranslationAndHighlightsTheSpokenWord() {
        val popup = SpeechOverlayView(startSdkLikeHost()).shown("Hello my friend")
        val tv = popup.contentView.findViewById<TextView>(R.id.tv_translation)
        // Plain text, not Spanned, counts as no spans.
        fun spans() = (tv.text as? Spanned)?.let { it.getSpans(0, it.length, ForegroundColorSpan::class.java) }.orEmpty()
        idleUntil("speech") { ttsEngine().lastSpokenText != null }
        assertEquals("Bonjour my ami", ttsEngine().lastSpokenText)
        // (Robolectric's engine has already reported its own start and done) the engine reports the word it is speaking, then the end
        ttsEngine().utteranceProgressListener.onRangeStart("text_id", 8, 10, 0)
        main.idle()
        val span = spans().single()
        assertEquals(8 to 10, (tv.text as Spanned).getSpanStart(span) to (tv.text as Spanned).getSpanEnd(span))
        assertEquals(popup.context.getColor(R.color.speech_highlight_color), span.foregroundColor)
        ttsEngine().utteranceProgressListener.onDone("text_id")
        main.idle()
        // The end of the utterance removes the highlight.
        assertTrue(spans().isEmpty())
    }

    private fun inputField(text: String) = AccessibilityNodeInfo.obtain().apply {
        className = EditText::class.java.name
        packageName = "com.example.host"
        viewIdResourceName = "com.example.host:id/input"
        isEditable = true
        setBoundsInScreen(rect)
        this.text = text
        // the app's field takes the text the SDK sets
        shadowOf(this).setOnPerformActionListener { action, arguments ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                this.text = arguments.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            }
            true
        }
    }

    @Test
    fun inputFieldIsTranslatedInPlaceAndASecondTapRestoresIt() {
        val popup = EditTextOverlayView(startSdkLikeHost())
        val node = inputField("The cat is very good")
        popup.updateContentView(node)
        idleUntil("translation written") { node.text.toString() != "The cat is very good" }
        assertEquals("Le chat est very bon", node.text.toString())
        // The original and translation are kept as a JSON array under the field's view id. The
        // second tap restores from this.
        assertEquals("""["The cat is very good","Le chat est very bon"]""",
            popup.context.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE).getString("com.example.host:id/input", null))
        popup.updateContentView(node)
        assertEquals("The cat is very good", node.text.toString())
    }

    @Test
    fun inputFieldWithoutNetworkShowsTheFailureStateThatOpensWirelessSettings() {
        val app = startSdkLikeHost(secondLanguage = "ja")
        // No active network means offline.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val popup = EditTextOverlayView(app)
        val node = inputField("The cat is very good")
        popup.updateContentView(node)
        val status = popup.contentView.findViewById<TextView>(R.id.tv_status)
        idleUntil("failure state") { status.visibility == View.VISIBLE }
        assertEquals("No network connection, please check it and try again", status.text.toString())
        assertEquals(app.getColor(R.color.color_floating_failure_red), status.currentTextColor)
        // On failure, the field keeps its own text.
        assertEquals("The cat is very good", node.text.toString())
        status.performClick()
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
