/*
 * Keeps one lazily created TextToSpeech engine for the whole process, bound to the application
 * that init stores; init must run first because speech() reads it. The public calls reach the
 * engine through speech(), which builds a new one whenever the field is null. Speaking
 * successfully requests transient audio focus, finishing an utterance abandons it, and a permanent
 * focus loss stops playback.
 */
package com.cylerex.overlay.tools

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

object TextSpeech : TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener{
    private var textToSpeech: TextToSpeech? = null
    private lateinit var mApplication: Application

    override fun onInit(status: Int) {
        // Clearing the field on a failed init makes the next speech() call build a fresh engine.
        if (status != TextToSpeech.SUCCESS) {
            textToSpeech = null
        }
    }

    fun init(application: Application) {
        mApplication = application
        try{
            speech()
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this))
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun speech(): TextToSpeech {
        // The lambda runs only when no engine is cached; it creates one with this object as its
        // init listener and caches it.
        return textToSpeech?: {
            val speechApplied = TextToSpeech(mApplication,this)
            textToSpeech = speechApplied
            speechApplied
        }()
    }

    fun speak(text: CharSequence, locale: Locale): Boolean {
        val speech = try{
            speech()
        }catch (e: Exception){
            e.printStackTrace()
            return false
        }
        // Language is set on every call, so each call can switch locale.
        val setLanguageCode = speech.setLanguage(locale)
        return if (matchCode(setLanguageCode)) {
            // QUEUE_FLUSH drops anything still queued, and the current time in milliseconds serves
            // as the utterance id.
            val result = speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, System.currentTimeMillis().toString())
            (result == TextToSpeech.SUCCESS).also { ret ->
                if (ret) requestAudioFocus(mApplication)
            }
        }else {
            // An unsupported language keeps the engine, so the next call can still speak.
            false
        }
    }

    fun stopSpeak() {
        if (speech().isSpeaking) {
            speech().stop()
        }
    }

    fun isSpeaking(): Boolean{
        return speech().isSpeaking
    }

    fun isLanguageAvailable(locale: Locale): Boolean {
        val speech = speech()
        val setLanguageCode = speech.isLanguageAvailable(locale)
        return matchCode(setLanguageCode)
    }

    /**
     * Negative results such as LANG_MISSING_DATA or LANG_NOT_SUPPORTED count as unavailable.
     */
    private fun matchCode(code: Int) =
        code == TextToSpeech.LANG_AVAILABLE || code == TextToSpeech.LANG_COUNTRY_AVAILABLE || code == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE

    private class OnUtteranceProgressListener(val textSpeech: TextSpeech) : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) {
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Releases the focus that requestAudioFocus took with this same listener object.
            audioManager.abandonAudioFocus(textSpeech)
        }

        override fun onError(utteranceId: String?) {}
    }

    private fun requestAudioFocus(application: Application) {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Transient focus losses are ignored; only a permanent loss stops speech.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopSpeak()
        }
    }
}
