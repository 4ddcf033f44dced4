/*
 * Reads each translation aloud after the parent overlay shows it, using the locale built from the
 * target language tag. The text is recolored, any ongoing speech is cut off, and a toast reports a
 * failed speak call. Removing the content view also stops speech.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.widget.TextView
import android.widget.Toast

import com.cylerex.overlay.R

import java.util.Locale

import org.jetbrains.anko.textColorResource

class SpeechOverlayView(context: Context) : SimpleOverlayView(context) {
    override fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView,
    ) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)

        tvTranslation.textColorResource = R.color.color_floating_translation_speech_default

        // Cuts off the previous utterance before starting the new one.
        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }

        // Speak the translation out loud
        val locale = Locale.forLanguageTag(targetLanguageTag)

        // If the locale is unavailable, nothing is spoken and no toast appears.
        if (textSpeech.isLanguageAvailable(locale)) {
            val result = textSpeech.speak(translation, locale)
            if (!result) {
                Toast
                    .makeText(context.applicationContext,R.string.playback_error, Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun removeContentView() {
        super.removeContentView()

        if (textSpeech.isSpeaking) {
            textSpeech.stopSpeak()
        }
    }
}
