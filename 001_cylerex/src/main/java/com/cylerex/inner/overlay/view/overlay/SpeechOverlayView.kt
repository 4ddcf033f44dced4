/*
 * Extends the simple overlay so each translation is also read aloud in the target language, with
 * the word being spoken highlighted. postTranslate stops any running speech, installs a listener
 * bound to the new text and starts speaking. A toast reports an unavailable locale or a failed
 * speak call. removeContentView clears the listener and stops playback.
 */
package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast

import com.cylerex.inner.overlay.R

import java.util.Locale

/**
 * 朗读流程
 */
class SpeechOverlayView(context: Context) : SimpleOverlayView(context) {

    override fun postTranslate(translation: String, targetLanguageTag: String, tvTranslation: TextView) {
        super.postTranslate(translation, targetLanguageTag, tvTranslation)
        // Replaces the colour set by the base class with the speech default colour.
        tvTranslation.setTextColor(context.resources.getColor(R.color.color_floating_translation_speech_default))
        tvTranslation.text = translation
        // Any earlier utterance is stopped before the new one starts.
        if (textSpeech.isSpeaking()) {
            textSpeech.stopSpeak()
        }
        // A tag such as "en-US" becomes the Locale used both for the availability check and for
        // speech.
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageAvailable(locale)) {
            // A fresh listener per translation keeps the highlighting tied to this exact text.
            textSpeech.onUtteranceProgressListener = OnUtteranceProgressListener(context, tvTranslation, translation)
            if (!textSpeech.speak(translation, locale)) {
                Toast.makeText(context.applicationContext, R.string.playback_error, Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context.applicationContext, R.string.playback_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun removeContentView() {
        super.removeContentView()
        // Listener is cleared and running speech stopped once the view has been removed.
        textSpeech.onUtteranceProgressListener = null
        if (textSpeech.isSpeaking()) {
            textSpeech.stopSpeak()
        }
    }

    /**
     * Highlights the range being spoken and restores plain text when speech finishes.
     */
    private class OnUtteranceProgressListener(
        private val context: Context,
        private val textView: TextView,
        private val translation: String
    ) : UtteranceProgressListener() {
        /**
         * One span instance is reused; each range start builds a new SpannableString from the
         * plain text, so only the current range is coloured.
         */
        val highlightColor = context.resources.getColor(R.color.speech_highlight_color)
        val foregroundColorSpan = ForegroundColorSpan(highlightColor)

        override fun onStart(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onStart")
        }

        override fun onDone(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onDone")
            // TTS callbacks may arrive off the UI thread, so text updates are posted to the view.
            textView.post {
                textView.text = translation
            }
        }

        override fun onError(utteranceId: String?) {
            System.out.println("UtteranceProgress#utteranceId=$utteranceId  onError")
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)
            try {
                textView.post {
                    val translationSpan = SpannableString.valueOf(translation)
                    // For "hello world" with start 6 and end 11, only "world" takes the highlight
                    // colour.
                    translationSpan.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    textView.text = translationSpan
                }
                System.out.println("UtteranceProgress#onRangeStart#start=$start  end=$end  frame=$frame")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
