/*
 * Builds window layout parameters for floating overlay windows and provides an abstract base for
 * overlay views that show a translation, speak it and report translation events. Subclasses supply
 * the content view, and the base lazily creates the window manager, the grammar detail view, the
 * speech engine and the broadcast manager on first use. translateForOverlayText hands a result
 * consumer to translateForDetect; that consumer writes the text or an error into the given
 * TextView, calls the callbacks and, on success, broadcasts a history record. The history and log
 * methods send local broadcasts, while readTranslateHistory queries Transfer on an IO thread.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.overlay.R
import com.cylerex.overlay.Transfer
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.translate.translateForDetect
import com.cylerex.overlay.view.overlayViewParams
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.tapla.textspeech.TextSpeech

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Field

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.setTextColorResource

/**
 * Returns parameters for a top-left anchored overlay window. A new LayoutParams is built only when
 * none is passed, so the type and flags below apply only then; a passed object keeps its own type
 * and flags but has its position, size, gravity, cutout mode (API 28+) and pixel format
 * overwritten.
 */
fun WindowManager.overlayParams(layoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
    // API 26 and later only accept TYPE_APPLICATION_OVERLAY for app overlays, so older releases
    // fall back to TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else WindowManager.LayoutParams.TYPE_PHONE

    // Not focusable and not touch modal, so key input stays with the app below and touches outside
    // the window pass through, while still being reported as ACTION_OUTSIDE.
    val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

    val layoutParams = layoutParams ?: WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)

    layoutParams.apply {
        this.x = 0
        this.y = 0
        this.width = 0
        this.height = 0
        this.gravity = Gravity.START or Gravity.TOP

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Replaces the TRANSLUCENT format given to the constructor, so both new and passed-in
        // params end up as RGBA_8888.
        format = PixelFormat.RGBA_8888
    }

    return layoutParams
}

abstract class OverlayImpl(
    val context: Context,
) : OverlayInterface {
    /**
     * GRAMMAR_CHECK_RESULT, GRAMMAR_RESULT and GRAMMAR_SOURCE hold the same strings that the
     * grammar click listeners write as literals, so a change must be made in both places.
     */
    companion object {
        const val ACTION_OVERLAY_TRANSLATE_START = "ACTION_OVERLAY_TRANSLATE_START"
        const val ACTION_OVERLAY_TRANSLATE_SUCCESS = "ACTION_OVERLAY_TRANSLATE_SUCCESS"
        const val ACTION_OVERLAY_TRANSLATE_ERROR = "ACTION_OVERLAY_TRANSLATE_ERROR"

        const val ACTION_EDIT_TEXT_TRANSLATE_START = "ACTION_EDIT_TEXT_TRANSLATE_START"
        const val ACTION_EDIT_TEXT_TRANSLATE_SUCCESS = "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS"
        const val ACTION_EDIT_TEXT_TRANSLATE_ERROR = "ACTION_EDIT_TEXT_TRANSLATE_ERROR"

        const val ACTION_TEXT_SCREEN_TRANSLATE_SUCCESS = "ACTION_TEXT_SCREEN_TRANSLATE_SUCCESS"

        const val ACTION_MULTI_TRANSLATE_START = "ACTION_MULTI_TRANSLATE_START"
        const val ACTION_MULTI_TRANSLATE_SUCCESS = "ACTION_MULTI_TRANSLATE_SUCCESS"
        const val ACTION_MULTI_TRANSLATE_ERROR = "ACTION_MULTI_TRANSLATE_ERROR"
        const val ACTION_SCREEN_TRANSLATE_FAIL =
            "action_screen_translate_fail"
        const val ACTION_SCREEN_TRANSLATE_SUCCESS =
            "action_screen_translate_success"

        const val EXTRA_TEXT = "text"
        const val EXTRA_TARGET_LANGUAGE = "target_language"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_SOURCE_TARGET_LANGUAGE = "source_target_language"
        const val EXTRA_CACHE = "cache"
        const val EXTRA_ERROR = "error"
        const val EXTRA_SOURCE = "translate_source"

        const val EXTRA_MODULE_TYPE = "module_type"
        const val MODULE_SCREEN = "module_screen"

        const val GRAMMAR_PADDING_TOP = 25

        const val GRAMMAR_CHECK_RESULT = "com.cylerex.translate.GRAMMAR_CHECK_RESULT"
        const val GRAMMAR_RESULT = "grammar_result"
        const val GRAMMAR_SOURCE = "grammar_source"
    }

    val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * createContentView runs only on the first read of contentView, so each overlay builds its
     * view once and then reuses it.
     */
    val contentView by lazy { createContentView() }

    abstract fun createContentView(): View
    /**
     * Inflating with a null root drops the layout_* attributes of the layout's root, and the cast
     * throws ClassCastException unless that root is a TextView.
     */
    private fun createGrammarDetailView(): TextView {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.grammar_detail_view, null) as TextView
    }

    val grammarDetailView by lazy { createGrammarDetailView() }

    val textSpeech: TextSpeech by lazy { textSpeech() }

    private var mTrans: CombinedTrans? = null

    val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(
            context
        )
    }

    override fun addContentView(viewCaptureX: Int, viewCaptureY: Int) {
        mTrans = null
    }

    /**
     * Unlike the WindowManager extension, this starts from overlayViewParams() when nothing is
     * passed and ORs FLAG_NOT_TOUCH_MODAL into the existing flags. The private-flag change is
     * applied only to passed-in params, and then position, size and gravity are reset.
     */
    fun overlayParams(windowLayoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
        val params = windowLayoutParams ?: overlayViewParams()
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        if (windowLayoutParams != null) {
            disableAnimations(params)
        }
        params.x = 0
        params.y = 0
        params.width = 0
        params.height = 0
        params.gravity = Gravity.START or Gravity.TOP
        return params
    }

    /**
     * privateFlags is a hidden field, so it is reached by reflection to OR in bit 64; if the
     * lookup or the write throws, the exception is caught and params keeps its previous flags.
     */
    private fun disableAnimations(params: WindowManager.LayoutParams) {
        try {
            val field: Field = params.javaClass.getField("privateFlags")
            val current = field[params] as Int
            field[params] = current or 64
        } catch (e: Exception) {
        }
    }

    /**
     * @param tvTranslation view that shows the translation or the error message.
     * @param sourceText text to translate.
     * @param targetLanguageTag language to translate into.
     * @param onSuccess translate success callback.
     * @param onError translate error callback.
     * @param needGrammarCheck if need grammar check.
     */
    fun translateForOverlayText(
        tvTranslation: TextView,
        sourceText: String,
        targetLanguageTag: String,
        onSuccess: ((CombinedTrans) -> Unit)? = null,
        onError: ((CombinedTrans) -> Unit)? = null,
        needGrammarCheck: Boolean,
    ) {
        // Each branch sets both the text and the color of tvTranslation, so a reused view never
        // keeps content from an earlier result.
        val translateResultObserver = Consumer<CombinedTrans> { result ->
            result.apply {
                mTrans = this

                // Result code 0 is success, 2 is a network failure, anything else is a translation failure.
                when (this.trans?.result?.code) {
                    0 -> {
                        val transText = this.trans?.result?.translation
                        tvTranslation.text = transText
                        tvTranslation.setTextColorResource(R.color.color_floating_translation)
                        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
                        // onSuccess runs before the history broadcast, and it still runs for a
                        // null translation, although no record is sent in that case.
                        onSuccess?.invoke(this)
                        if (transText != null) {
                            insertTranslateHistory(
                                text = sourceText,
                                translation = transText,
                                targetLanguageTag = targetLanguageTag,
                            )
                        }
                    }
                    2 -> {
                        tvTranslation.setText(R.string.network_error)
                        tvTranslation.setTextColorResource(R.color.color_floating_failure)
                        onError?.invoke(this)
                    }
                    else -> {
                        // Also taken when trans, result or code is null, since a null code matches
                        // neither 0 nor 2.
                        tvTranslation.setText(R.string.text_translating_error)
                        tvTranslation.setTextColorResource(R.color.color_floating_failure)
                        onError?.invoke(this)
                    }
                }
            }
        }
        translateForDetect(tvTranslation, sourceText, targetLanguageTag, translateResultObserver, needGrammarCheck)
    }

    /**
     * Only stops playback. Because the work is launched in GlobalScope on a background dispatcher,
     * this method may return before the speech has stopped.
     */
    override fun removeContentView() {
        GlobalScope.launch {
            if (textSpeech.isSpeaking()) {
                textSpeech.stopSpeak()
            }
        }
    }

    /**
     * Sends the pair as a local broadcast with the source language fixed to AUTO and scene set to
     * 1, and isChecked defaults to false. What gets stored depends on the receiver registered for
     * this action.
     */
    fun insertTranslateHistory(
        text: String,
        translation: String,
        targetLanguageTag: String,
        isChecked: Boolean = false,
    ) {
        val intent = Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD").apply {
            putExtra("isChecked", isChecked)
            putExtra("text", text)
            putExtra("translation", translation)
            putExtra("source_language", "AUTO")
            putExtra("target_language", targetLanguageTag)
            putExtra("scene", 1)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Sends the same extras as insertTranslateHistory, but isChecked defaults to true and the
     * target language is read from the saved overlay setting, which may be null.
     */
    fun updateTranslateHistory(
        text: String,
        translation: String,
        isChecked: Boolean = true
    ) {
        val intent = Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD").apply {
            putExtra("isChecked", isChecked)
            putExtra("text", text)
            putExtra("translation", translation)
            putExtra("source_language", "AUTO")
            putExtra("target_language", readOverlayTextLanguageTag(context))
            putExtra("scene", 1)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The catch covers only exceptions thrown while the chain is built, in which case a Single of
     * an empty array is returned. Errors that occur after subscription reach the subscriber's
     * onError instead.
     */
    fun readTranslateHistory(
        text: String,
        targetLanguageLocaleTag: String,
    ): Single<Array<Any>> {
        try {
            return Transfer.queryTranslateHistory(text, "AUTO", targetLanguageLocaleTag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Single.just(arrayOf())
    }

    /**
     * The default action can be swapped for the edit-text or multi start actions; the extras stay
     * the same.
     */
    fun logStartTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_START,
        sourceText: String,
        targetLanguageTag: String,
        packageName: String
    ) {
        val intent = Intent(action).apply {
            putExtra(EXTRA_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    fun logSuccessTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_SUCCESS,
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String,
        packageName: String,
        isCached: Boolean = false,
        source: String
    ) {
        // Source and target are joined into one extra, so en and fr become en&&fr, and receivers
        // have to split on &&.
        val intent = Intent(action).apply {
            putExtra(EXTRA_TEXT, sourceText)
            putExtra(
                EXTRA_SOURCE_TARGET_LANGUAGE,
                "$sourceLanguage&&$targetLanguage"
            )
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_CACHE, isCached)
            putExtra(EXTRA_SOURCE, source)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Error counterpart of logStartTranslate, which adds the message under EXTRA_ERROR.
     */
    fun logFailTranslate(
        action: String = ACTION_OVERLAY_TRANSLATE_ERROR,
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        errorMessage: String
    ) {
        val intent = Intent(action).apply {
            putExtra(EXTRA_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_ERROR, errorMessage)
        }
        localBroadcastManager.sendBroadcast(intent)
    }
}
