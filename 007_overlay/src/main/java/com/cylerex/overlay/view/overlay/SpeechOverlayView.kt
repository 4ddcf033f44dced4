/*
 * Adds speech to the simple overlay. After each super call it stops any speech in progress and
 * speaks the new text, and it shows a playback-error toast only when the language is available but
 * speaking fails.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.graphics.Rect
import android.widget.TextView
import android.widget.Toast
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.translate.network.TransResponse
import java.util.Locale
import org.jetbrains.anko.setTextColorResource

class SpeechOverlayView(context: Context) : SimpleOverlayView(context) {

    override fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)
        // Set after the super call, so this color takes effect over any color set there.
        tvTranslation.setTextColorResource(R.color.color_floating_translation_speech_default)
        if (textSpeech.isSpeaking()) {
            textSpeech.stopSpeak()
        }
        val locale = Locale.forLanguageTag(targetLanguageTag)
        // An unavailable language is skipped silently; the toast appears only when speak returns
        // false.
        if (textSpeech.isLanguageAvailable(locale) && !textSpeech.speak(translation, locale)) {
            Toast.makeText(
                context.applicationContext,
                R.string.playback_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun removeContentView() {
        super.removeContentView()
        if (textSpeech.isSpeaking()) {
            textSpeech.stopSpeak()
        }
    }

    override fun updateTransResult(location: Rect, response: TransResponse?) {
        super.updateTransResult(location, response)
        if (textSpeech.isSpeaking()) {
            textSpeech.stopSpeak()
        }
        // Speech is already stopped even when no target language is saved and the method returns
        // here.
        val targetLanguageTag = readOverlayTextLanguageTag(context) ?: return
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (response != null) {
            val sb = StringBuilder()
            // A comma follows each text, so a and b are spoken as "a,b,", and a null result or
            // texts list gives an empty string.
            response.result?.texts?.forEach {
                sb.append(it).append(",")
            }
            if (textSpeech.isLanguageAvailable(locale) && !textSpeech.speak(sb.toString(), locale)) {
                Toast.makeText(
                    context.applicationContext,
                    R.string.playback_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
