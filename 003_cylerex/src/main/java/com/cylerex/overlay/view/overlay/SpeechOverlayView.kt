/*
 * Extends the simple overlay so that each shown translation is also read aloud in its target
 * language. postTranslate lets the base class fill the text view first, then recolors it and
 * starts speech. removeContentView stops any playback still running when the overlay goes away.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.internal.StabilityInferred
import com.cylerex.overlay.R
import java.util.Locale

@StabilityInferred(parameters = 0)
class SpeechOverlayView(context: Context) : SimpleOverlayView(context) {

    override fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView,
    ) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)
        tvTranslation.setTextColor(
            context.resources.getColor(R.color.color_floating_translation_speech_default)
        )
        // Stops any earlier utterance before the new one starts.
        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }
        val language = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageAvailable(language)) {
            // An unavailable language and a failed speak call both show the same playback error
            // toast.
            if (!textSpeech.speak(translation, language)) {
                Toast.makeText(
                    context.applicationContext,
                    R.string.playback_error,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else {
            Toast.makeText(
                context.applicationContext,
                R.string.playback_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun removeContentView() {
        super.removeContentView()
        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }
    }
}
