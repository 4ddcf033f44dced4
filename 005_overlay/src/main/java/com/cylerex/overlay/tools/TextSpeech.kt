/*
 * Wraps a single lazily created TextToSpeech engine in a process-wide object and ties speaking to
 * transient audio focus. init must run first because it stores the Application that speech() needs
 * to build the engine. Every later call goes through speech(), which builds a new engine after the
 * old one was dropped for a failed init or an unsupported language. A successful speak requests
 * focus, the progress listener gives it back when an utterance is done, and a permanent focus loss
 * stops playback.
 */
package com.cylerex.overlay.tools

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * text to speech tools
 */
object TextSpeech :TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    private var textToSpeech: TextToSpeech? = null
    private lateinit var mApplication :  Application
    override fun onInit(status: Int) {
        // When the engine fails to start, the instance is released and nulled so the next speech()
        // call builds a fresh one.
        if (status != TextToSpeech.SUCCESS) {
            textToSpeech?.shutdown()
            textToSpeech = null
        }
    }

    fun init(application: Application) {
        mApplication = application
        try {
            speech()
            // The listener is attached right after creation, before onInit has run. speech() attaches
            // it again to any engine a later call creates.
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this))
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Building the engine needs mApplication, so a call before init throws on the uninitialised
     * lateinit field. speak catches that and returns false, while stopSpeak, isSpeaking and
     * isLanguageAvailable let it propagate.
     */
    private fun speech(): TextToSpeech {
        if (textToSpeech != null) {
            return textToSpeech!!
        }

        return TextToSpeech(mApplication, this).also {
            textToSpeech = it
            it.setOnUtteranceProgressListener(OnUtteranceProgressListener(this))
        }
    }

    fun speak(text: CharSequence, locale: Locale) : Boolean {
        val speech = try {
            speech()
        }catch (e : Exception){
            e.printStackTrace()
            return false
        }
        val resultCode: Int = speech.setLanguage(locale)

        // QUEUE_FLUSH drops any utterance still queued, and the current time in milliseconds
        // serves as the utterance id.
        return if (matchCode(resultCode)) {
            val result = speech.speak(
                text,
                TextToSpeech.QUEUE_FLUSH,
                null,
                System.currentTimeMillis().toString()
            )
            val success = result == TextToSpeech.SUCCESS

            if (success) requestAudioFocus(mApplication)
            success

        } else {
                // An unsupported locale also discards the engine, so the next call starts a new
                // one.
                speech.shutdown()
                textToSpeech = null
                false
        }
    }

    fun stopSpeak() {
        val speech = speech()
        if (speech.isSpeaking) {
            speech().stop()
        }
    }

    fun isSpeaking(): Boolean {
        return speech().isSpeaking
    }

    fun isLanguageAvailable(locale: Locale) : Boolean {
        val speech = speech()
        val code = speech.isLanguageAvailable(locale)
        return matchCode(code)
    }



    /**
     * Every language result other than these three available codes, including missing data and not
     * supported, counts as unavailable.
     */
    private fun matchCode(code: Int): Boolean {
        return code == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                code == TextToSpeech.LANG_AVAILABLE ||
                code == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
    }

    private class OnUtteranceProgressListener constructor(val textSpeech: TextSpeech) : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {

        }

        override fun onDone(utteranceId: String?) {
            val audioManager =
                mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Gives back the focus that speak requested once an utterance completes.
            audioManager.abandonAudioFocus(textSpeech)
        }

        override fun onError(utteranceId: String?) {

        }



    }


    private fun requestAudioFocus(application: Application) {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only permanent loss stops speech; transient losses are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) stopSpeak()
    }

}
