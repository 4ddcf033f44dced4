package com.cylerex.inner.overlay.view.overlay

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.InitializationProvider
import com.cylerex.inner.overlay.tools.TextSpeech
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.translate.kv.KeyValue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/** The TTS engine as a device has it: it is speaking from speak() until stop(). */
@Implements(TextToSpeech::class)
class SpeakingTextToSpeech : ShadowTextToSpeech() {
    /**
     * The engine counts as speaking from speak() until stop(), so a second voice tap sees it busy.
     */
    @Implementation
    protected fun isSpeaking(): Boolean = lastSpokenText != null && !isStopped
}

/** Starts the SDK as a host app does, with the popup languages en/fr saved in the host's store. */
internal fun startSdkLikeHost(secondLanguage: String = "fr"): Application {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // Saved where the SDK reads them: text popups use en, and edit-text popups use secondLanguage.
    KeyValue.defaultSharedPrefer()!!.edit()
        .putString("key_overlay_text_language_tag", "en")
        .putString("key_overlay_edit_text_language_tag", secondLanguage).commit()
    GlobalTranslateApi.init("test-key", "test-secret")
    GlobalTranslateApi.setLanguageTag("en", "fr")
    // the engine of an earlier test belongs to its application: let TextSpeech.init build a new one
    TextSpeech::class.java.getDeclaredField("textToSpeech").apply { isAccessible = true }.set(TextSpeech, null)
    // Only French is made available, so fr speech succeeds.
    ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
    FloatingManager.init(app)
    return app
}

internal fun ttsEngine(): SpeakingTextToSpeech =
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) as SpeakingTextToSpeech

internal fun Context.recordBroadcasts(vararg actions: String): List<Intent> {
    val got = ArrayList<Intent>()
    val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
    LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            got.add(intent)
        }
    }, filter)
    // The list fills as the main looper delivers broadcasts.
    return got
}

/** Runs the main looper and waits for background work (language detection, translation). */
internal fun idleUntil(what: String, condition: () -> Boolean) {
    // 15 000 ms of wall time. The sleep lets background threads run between idles.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
