/*
 * Keeps one lazily created text-to-speech engine in a singleton that is also its init callback and
 * audio-focus listener. init stores the Application and starts building the engine. Every other
 * call goes through speech(), which builds a new engine if a failed init cleared the old one. A
 * successful speak takes transient audio focus, and the private progress wrapper gives it back
 * when the utterance finishes. init must run before anything that builds the engine, since
 * building reads mApplication.
 */
package com.cylerex.inner.overlay.tools

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

object TextSpeech : TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    private lateinit var mApplication: Application
    private var textToSpeech: TextToSpeech? = null

    var onUtteranceProgressListener: UtteranceProgressListener? = null

    /**
     * Engine setup finishes asynchronously; on failure the field is cleared so the next speech()
     * call builds a fresh engine.
     */
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            // Initialization failed.
            textToSpeech = null
        }
    }

    fun init(application: Application) {
        this.mApplication = application
        // Failures while building the engine are only logged, so init never throws.
        try {
            speech()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun speech(): TextToSpeech {
        // Returns the cached engine, or builds one with this object as its init callback and
        // caches it.
        return textToSpeech ?: TextToSpeech(mApplication, this).also {
            this.textToSpeech = it
        }
    }

    fun speak(text: CharSequence, locale: Locale): Boolean {
        return try {
            speech().apply {
                setOnUtteranceProgressListener(OnUtteranceProgressListener(this@TextSpeech))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            // Returns from speak itself, so a missing Application or an engine failure gives false
            // instead of throwing.
            return false
        }.let {
            val code = it.setLanguage(locale)
            if (matchCode(code)) {
                // QUEUE_ADD appends behind any utterance already playing, and every call uses the
                // same utterance id, so callbacks cannot tell calls apart.
                val result = it.speak(text, TextToSpeech.QUEUE_ADD, null, "text_id")
                (result == TextToSpeech.SUCCESS).also { isSpeaking ->
                    if (isSpeaking) {
                        // Focus is requested only after the utterance is queued; onDone gives it
                        // back.
                        requestAudioFocus(mApplication)
                    }
                }
            } else {
                // An unsupported locale keeps the engine, so the next call can speak another one.
                false
            }
        }
    }

    fun stopSpeak() {
        if (speech().isSpeaking) {
            speech().stop()
        }
    }

    fun isSpeaking(): Boolean {
        return speech().isSpeaking
    }

    fun isLanguageAvailable(locale: Locale): Boolean {
        val code = speech().isLanguageAvailable(locale)
        return matchCode(code)
    }

    /**
     * Accepts the three non-negative availability levels; missing-data and not-supported results
     * count as unavailable.
     */
    private fun matchCode(code: Int) = (
            code == TextToSpeech.LANG_AVAILABLE
                    || code == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                    || code == TextToSpeech.LANG_COUNTRY_AVAILABLE)

    private fun requestAudioFocus(application: Application) {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
    }

    /**
     * Only permanent loss stops speech; transient loss and ducking leave it playing.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // 失去焦点，停止语音
            stopSpeak()
        }
    }

    /**
     * Passes engine progress on to the public listener, which is read at callback time, so it may
     * be replaced or null.
     */
    private class OnUtteranceProgressListener(val textSpeech: TextSpeech) :
        UtteranceProgressListener() {

        override fun onStart(utteranceId: String?) {
            textSpeech.onUtteranceProgressListener?.onStart(utteranceId)
            System.out.println("OnUtteranceProgressListener#onStart")
        }

        override fun onDone(utteranceId: String?) {
            // Gives back the transient focus taken in speak before telling the public listener the
            // utterance finished.
            mApplication.getSystemService(Context.AUDIO_SERVICE).let {
                val audioManager = it as AudioManager
                audioManager.abandonAudioFocus(textSpeech)
            }
            textSpeech.onUtteranceProgressListener?.onDone(utteranceId)
        }

        override fun onError(utteranceId: String?) {

        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            super.onError(utteranceId, errorCode)
            textSpeech.onUtteranceProgressListener?.onError(utteranceId, errorCode)
            System.out.println("OnUtteranceProgressListener#onError")
        }

        override fun onRangeStart(
            utteranceId: String?, start: Int, end: Int, frame: Int
        ) {
            super.onRangeStart(utteranceId, start, end, frame)
            // UtteranceProgressListener has onRangeStart only from API 26, so older devices skip
            // forwarding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                textSpeech.onUtteranceProgressListener?.onRangeStart(
                    utteranceId,
                    start,
                    end,
                    frame
                )
            }
        }
    }
}
