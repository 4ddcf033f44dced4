package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.data.readFirstLanguageTag
import com.cylerex.inner.overlay.tools.TextSpeech
import com.cylerex.inner.overlay.tools.setTextColorResource
import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.translate.translateForDetect
import com.cylerex.inner.overlay.view.overlayViewParams
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

abstract class OverlayImpl(val context: Context) {

    companion object {
        const val ACTION_OVERLAY_TRANSLATE_START = "ACTION_OVERLAY_TRANSLATE_START"
        const val ACTION_OVERLAY_TRANSLATE_SUCCESS = "ACTION_OVERLAY_TRANSLATE_SUCCESS"
        const val ACTION_OVERLAY_TRANSLATE_ERROR = "ACTION_OVERLAY_TRANSLATE_ERROR"
        const val ACTION_EDIT_TEXT_TRANSLATE_START = "ACTION_EDIT_TEXT_TRANSLATE_START"
        const val ACTION_EDIT_TEXT_TRANSLATE_SUCCESS = "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS"
        const val ACTION_EDIT_TEXT_TRANSLATE_ERROR = "ACTION_EDIT_TEXT_TRANSLATE_ERROR"

        const val ACTION_TEXT_SCREEN_TRANSLATE_SUCCESS =
            "ACTION_TEXT_SCREEN_TRANSLATE_SUCCESS"
        const val ACTION_MULTI_TRANSLATE_START = "ACTION_MULTI_TRANSLATE_START"
        const val ACTION_MULTI_TRANSLATE_SUCCESS = "ACTION_MULTI_TRANSLATE_SUCCESS"
        const val ACTION_MULTI_TRANSLATE_ERROR = "ACTION_MULTI_TRANSLATE_ERROR"

        const val ACTION_SCREEN_TRANSLATE_FAIL = "action_screen_translate_fail"

        const val ACTION_SCREEN_TRANSLATE_SUCCESS = "action_screen_translate_success"

        const val EXTRA_TEXT = "text"
        const val EXTRA_TARGET_LANGUAGE = "target_language"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_SOURCE_TARGET_LANGUAGE = "source_target_language"
        const val EXTRA_CACHE = "cache"
        const val EXTRA_ERROR = "error"
        const val EXTRA_SOURCE = "translate_source"
        const val EXTRA_MODULE_TYPE = "module_type"


        const val MODULE_SCREEN = "module_screen"
    }


    val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    val contentView: View by lazy {
        createContentView()
    }
    abstract fun createContentView(): View

    val textSpeech: TextSpeech by lazy {
        TextSpeech
    }

    val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    private var mTrans: Trans? = null

    /**
     * Each new show starts with no remembered translation result.
     */
    open fun addContentView(x: Int, y: Int) {
        mTrans = null
    }

    open fun updateContentView(text: CharSequence, packageName: String, rectInScreen: Rect) {}

    open fun updateContentView(nodeInfo: AccessibilityNodeInfo) {}

    /**
     * Returns the same object it was given when layoutParams is non-null, mutating it in place.
     */
    fun overlayParams(layoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
        val wLayoutParams = layoutParams ?: overlayViewParams()
        // The flag is OR-ed in so existing flags on caller params are kept.
        wLayoutParams.flags = wLayoutParams.flags or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        // Animations are only changed on params passed in by the caller, never on a fresh set from
        // overlayViewParams().
        layoutParams?.let {
            disableAnimations(it)
        }
        // Position and size are reset to zero even on caller-supplied params, anchored top-start,
        // so whoever adds the view must set real bounds afterwards.
        wLayoutParams.x = 0
        wLayoutParams.y = 0
        wLayoutParams.width = 0
        wLayoutParams.height = 0
        wLayoutParams.gravity = Gravity.START or Gravity.TOP
        return wLayoutParams
    }

    private fun disableAnimations(layoutParams: WindowManager.LayoutParams) {
        try {
            // Sets the hidden private flag 0x40 (no move animation) via reflection
            val privateFlags = layoutParams.javaClass.getField("privateFlags")
            // Any failure here (missing field, wrong type, access denied) is swallowed, so the
            // params are still returned with only the public flags set.
            val currentFlags = privateFlags.get(layoutParams) as Int
            privateFlags.set(
                layoutParams,
                currentFlags or 0x40
            )
        } catch (ex: Exception) {
        }

    }

    fun translateForOverlayText(
        tvTranslation: TextView,
        sourceText: String,
        sourceLanguageTag: String?,
        targetLanguageTag: String?,
        success: ((Trans) -> Unit)? = null,
        fail: ((Trans) -> Unit)? = null
    ) {
        val targetLanguageTag = targetLanguageTag ?: Locale.getDefault().toLanguageTag()

        val consumer = Consumer<Trans> {
            // Stored for every outcome, success or error, and cleared again by addContentView, so
            // it only holds the last result since the view was last added.
            mTrans = it
            // A null result gives a null code, which falls through to the generic error
            // branch.
            when (it.result?.code) {
                Trans.SUCCESS -> {
                    // 翻译成功
                    val translation: String? = it.result?.translation
                    tvTranslation.text = translation
                    tvTranslation.setTextColorResource(R.color.color_floating_translation)
                    // The tag holds the text as shown, so it is read back from the view rather
                    // than from the raw translation.
                    tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
                    success?.invoke(it)
                    // History is written only when the translation string itself is non-null, even
                    // though the success callback has already run.
                    translation?.let {
                        insertTranslateHistory(
                            text = sourceText,
                            translation = it,
                            targetLanguageTag = targetLanguageTag,
                            isChecked = false
                        )
                    }
                }
                // Code 2 shows the network error text, while every other non-zero code shows the
                // generic translation error; both colour the text as a failure.
                2 -> {
                    tvTranslation.setText(R.string.network_error)
                    tvTranslation.setTextColorResource(R.color.color_floating_failure)
                    fail?.invoke(it)
                }
                else -> {
                    tvTranslation.setText(R.string.text_translating_error)
                    tvTranslation.setTextColorResource(R.color.color_floating_failure)
                    fail?.invoke(it)
                }
            }
        }
        translateForDetect(
            tvTranslation = tvTranslation,
            sourceText = sourceText,
            sourceLanguage = sourceLanguageTag,
            targetLanguage = targetLanguageTag,
            onNext = consumer
        )
    }

    open fun removeContentView() {
        // isSpeaking and stopSpeak run on a background coroutine, so the view may already be gone
        // before speech stops; the lazy textSpeech is created here on first use if it never was.
        GlobalScope.launch {
            if (textSpeech.isSpeaking()) {
                textSpeech.stopSpeak()
            }
        }
    }

    fun insertTranslateHistory(
        text: String,
        translation: String,
        targetLanguageTag: String,
        isChecked: Boolean = false
    ) {
        val intent = Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD")
        intent.putExtra("isChecked", isChecked)
        intent.putExtra("text", text)
        intent.putExtra("translation", translation)
        intent.putExtra("source_language", "AUTO")
        intent.putExtra("target_language", targetLanguageTag)
        intent.putExtra("scene", 1)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun updateTranslateHistory(text: String, translation: String, isChecked: Boolean = true) {
        // The source language is always recorded as AUTO; only the target comes from the stored
        // overlay setting.
        val sourceLanguageTag = "AUTO"
        val targetLanguageTag = context.readFirstLanguageTag()
        val sceneValue = 1
        // Sent as a local broadcast, so only receivers registered in this process see the update;
        // extras use literal keys rather than the EXTRA_ constants.
        val intent = Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD")
        intent.putExtra("isChecked", isChecked)
        intent.putExtra("text", text)
        intent.putExtra("translation", translation)
        intent.putExtra("source_language", sourceLanguageTag)
        intent.putExtra("target_language", targetLanguageTag)
        intent.putExtra("scene", sceneValue)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

    }

    fun logStartTranslate(
        action: String? = ACTION_OVERLAY_TRANSLATE_START,
        sourceText: String,
        targetLanguageTag: String?,
        packageName: String
    ) {

        val intent = Intent(action ?: ACTION_OVERLAY_TRANSLATE_START).apply {
            putExtra(EXTRA_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
        }

        localBroadcastManager.sendBroadcast(intent)
    }

    fun logSuccessTranslate(
        action: String? = ACTION_OVERLAY_TRANSLATE_SUCCESS,
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String?,
        packageName: String,
        isCached: Boolean = false,
        source: String
    ) {

        val intent = Intent(action ?: ACTION_OVERLAY_TRANSLATE_SUCCESS).apply {
            putExtra(EXTRA_TEXT, sourceText)
            // Both languages go in one extra joined by "&&", for example "en&&fr"; receivers must
            // split on that separator.
            putExtra(EXTRA_SOURCE_TARGET_LANGUAGE, "$sourceLanguage&&$targetLanguage")
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_CACHE, isCached)
            putExtra(EXTRA_SOURCE, source)
        }

        localBroadcastManager.sendBroadcast(intent)
    }

    fun logFailTranslate(
        action: String? = ACTION_OVERLAY_TRANSLATE_ERROR,
        sourceText: String,
        targetLanguageTag: String?,
        packageName: String,
        errorMessage: String
    ) {

        val intent = Intent(action ?: ACTION_OVERLAY_TRANSLATE_ERROR).apply {
            putExtra(EXTRA_TEXT, sourceText)
            putExtra(EXTRA_TARGET_LANGUAGE, targetLanguageTag)
            putExtra(EXTRA_PACKAGE_NAME, packageName)
            putExtra(EXTRA_ERROR, errorMessage)
        }

        localBroadcastManager.sendBroadcast(intent)
    }

  
}
