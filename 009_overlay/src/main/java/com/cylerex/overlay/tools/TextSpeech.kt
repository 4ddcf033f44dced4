/*
 * Wraps one lazily created TextToSpeech engine, bound to the Application given to init, and ties
 * speaking to transient audio focus. init must run before any other call, because speech() builds
 * the engine from mApplication. speak sets the language and flushes queued speech, and on success
 * it requests focus. The utterance listener abandons that focus when an utterance finishes, and a
 * permanent focus loss stops playback. A failed engine init or an unsupported language shuts the
 * engine down and clears it, so the next call creates a fresh one.
 */
package com.cylerex.overlay.tools

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

object TextSpeech : TextToSpeech.OnInitListener,AudioManager.OnAudioFocusChangeListener {

    private var textToSpeech:TextToSpeech? = null
    private lateinit var mApplication: Application

    /**
     * TextToSpeech 函数的回调
     */
    override fun onInit(status: Int) {
        // Any non-success status discards the engine, so the next speech() call builds a new one.
        if (status != TextToSpeech.SUCCESS) {
            textToSpeech?.shutdown()
            textToSpeech = null
        }
    }

    /**
     * 初始化 textToSpeech 并且设置回调
     */
    fun init(application: Application) {
        mApplication = application

        try {
            speech()
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun speech(): TextToSpeech {
        if (textToSpeech == null) {
            textToSpeech = TextToSpeech(mApplication, this)
            textToSpeech?.setOnUtteranceProgressListener(OnUtteranceProgressListener(this))
        }
        return textToSpeech!!
    }

    /**
     * 播放语言
     *
     * @param content 文本内容
     * @param locale  地区语音
     */
    fun speak(content: CharSequence, locale: Locale): Boolean {
        try {
            speech()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        // The language is set on every call because the single engine keeps whatever locale an
        // earlier call set.
        val code = speech().setLanguage(locale)
        return if (matchCode(code)) {
            val status = speech().speak(content,
                TextToSpeech.QUEUE_FLUSH, // QUEUE_FLUSH 覆盖之前的语言
                null, System.currentTimeMillis().toString()
            )
            val isSuccess = status == TextToSpeech.SUCCESS
            if (isSuccess) {
                requestAudioFocus(mApplication)
            }

            return isSuccess
        } else {
            textToSpeech?.shutdown()
            textToSpeech = null;
            false
        }
    }

    fun stopSpeak() {
        if (speech().isSpeaking) {
            speech().stop()
        }
    }

    fun isSpeaking() = speech().isSpeaking

    fun isLanguageAvailable(locale: Locale): Boolean {
        val code = speech().isLanguageAvailable(locale)
        return matchCode(code)
    }

    /**
     * Any of the three available levels counts as supported. Missing-data or not-supported codes
     * give false.
     */
    private fun matchCode(code: Int) = code == TextToSpeech.LANG_AVAILABLE
            || code == TextToSpeech.LANG_COUNTRY_AVAILABLE
            || code == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
    /**
     * 申请音频焦点
     */
    private fun requestAudioFocus(application: Application) {
        val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // This is a transient gain on the music stream, with this object as listener, and it is
        // released again in onDone.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only a permanent loss stops speech, so transient losses leave it playing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopSpeak()
        }
    }

    private class OnUtteranceProgressListener(val textSpeech: TextSpeech) : UtteranceProgressListener() {

        override fun onStart(utteranceId: String?) {

        }

        override fun onDone(utteranceId: String?) {
            // 朗读结束后释放焦点
            val audioManager = mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // This releases the focus requested in speak, using the same listener object that
            // requested it.
            audioManager.abandonAudioFocus(textSpeech)
        }

        override fun onError(utteranceId: String?) {


        }

    }
}
