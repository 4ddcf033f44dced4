/*
 * Wraps a single lazily created TextToSpeech engine in an application-wide object. init must run
 * first because the engine is built from mApplication. The engine is discarded when initialization
 * fails or a locale is unsupported, and the next call builds a fresh one. Audio focus is requested
 * after a successful speak, released when an utterance finishes, and a permanent focus loss stops
 * speech.
 */
package com.cylerex.overlay.tools

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object TextSpeech : TextToSpeech.OnInitListener , AudioManager.OnAudioFocusChangeListener{

    private lateinit var mApplication : Application
    private var textToSpeech : TextToSpeech? = null

    override fun onInit(status: Int) {
        // A failed engine is shut down and cleared so the next speech() call creates a new one.
        if(status != TextToSpeech.SUCCESS){
            textToSpeech?.shutdown()
            textToSpeech = null
        }
    }

    fun init(application: Application){
        mApplication = application
        //初始化
        try {
            speech()
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this@TextSpeech))
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    //初始化
    private fun speech() :TextToSpeech{
        // Creates the engine on first use, or again after it was cleared; mApplication must
        // already be set by init.
        if(null == textToSpeech){
            textToSpeech = TextToSpeech(mApplication, this@TextSpeech)
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this@TextSpeech))
        }
        return textToSpeech as TextToSpeech
    }

    //朗读
    fun speak(text : CharSequence, locale: Locale) : Boolean {
        val speech = try {
            speech()
        }catch (e:Exception){
            e.printStackTrace()
            return false
        }
        val languageVail: Int = speech.setLanguage(locale)
        return if (matchCode(languageVail)){
            // QUEUE_FLUSH drops anything still queued, and the current time in milliseconds serves
            // as the utterance id.
            val result = speech.speak(
                text,
                TextToSpeech.QUEUE_FLUSH,
                null,
                System.currentTimeMillis().toString()
            )
            // Focus is requested only when the engine accepted the text.
            val isSuccess = result == TextToSpeech.SUCCESS
            if (isSuccess) {
                requestAudioFocus(mApplication)
            }
            isSuccess
        }else {
            // A locale that does not match matchCode also tears down the engine, so the next call
            // starts a new one.
            speech.shutdown()
            textToSpeech = null
            false
        }
    }

    //停止朗读
    fun stopSpeak() {
        // Calling this before any speech still creates the engine through speech().
        val speech = speech()
        if(speech.isSpeaking){
            speech().stop()
        }
    }

    //是否朗读
    fun isSpeaking() : Boolean{
        return speech().isSpeaking
    }

    //检查语言
    fun isLanguageAvailable(locale: Locale) : Boolean{
        val speech = speech()
        val languageVail: Int = speech.isLanguageAvailable(locale)
        return matchCode(languageVail)
    }

    /**
     * Accepts the three availability levels, from language only to language, country and variant;
     * missing-data and unsupported codes give false.
     */
    private fun matchCode(languageVail : Int) : Boolean {
        return languageVail == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ||
                languageVail == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                languageVail == TextToSpeech.LANG_AVAILABLE
    }

    private fun requestAudioFocus(application: Application) {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Asks for transient focus on the music stream, so other audio can resume when it is
        // released.
        audioManager.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only permanent loss stops speech; transient losses leave it playing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopSpeak()
        }
    }

    private class OnUtteranceProgressListener constructor(val textSpeech: TextSpeech) : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
        }
        /**
         * Releases the focus taken in requestAudioFocus once an utterance has finished.
         */
        override fun onDone(utteranceId: String?) {
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(textSpeech)
        }
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onError(utteranceId: String?) {
        }
    }
}
