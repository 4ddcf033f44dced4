package com.cylerex.overlay.view.overlay

import android.content.Context
import android.content.Intent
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
import com.cylerex.translate.repository.db.StarTable
import com.tapla.textspeech.TextSpeech
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.textColorResource

abstract class OverlayImpl(val context: Context) : OverlayInterface {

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

        const val GRAMMAR_PADDING_TOP = 25

        const val GRAMMAR_CHECK_RESULT = "com.cylerex.translate.GRAMMAR_CHECK_RESULT"
        const val GRAMMAR_RESULT = "grammar_result"

        const val GRAMMAR_SOURCE = "grammar_source"
        const val GRAMMAR_BINDER = "grammar_binder"
        const val GRAMMAR_CHECK_BEFORE_TRANS = "GR_before_text_trans"
        const val GRAMMAR_CHECK_AFTER_TRANS = "GR_after_text_trans"

        const val PT_TRANS_AREA_CONFIRM = "pt_trans_area_confirm"
    }


    val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    val contentView: View by lazy {
        createContentView()
    }
    abstract fun createContentView(): View

    /**
     * Inflated with a null parent, so layout params from the XML root are not applied until the
     * view is added somewhere.
     */
    val grammarDetailView: TextView by lazy {
        createGrammarDetailView()
    }

    private fun createGrammarDetailView(): TextView {
        val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        return inflater.inflate(R.layout.grammar_detail_view, null) as TextView
    }

    val textSpeech: TextSpeech by lazy {
        createTextSpeech()
    }

    val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    private var mTrans: CombinedTrans? = null

    /**
     * Each new show starts with no remembered translation result.
     */
    override fun addContentView(x: Int, y: Int) {
        mTrans = null
    }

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
            val fTitleFlag = privateFlags.get(layoutParams) as Int
            privateFlags.set(
                layoutParams,
                fTitleFlag or 0x40
            )
        } catch (ex: Exception) {
        }

    }

    fun translateForOverlayText(
        tvTranslation: TextView,
        sourceText: String,
        sourceLanguageTag: String,
        targetLanguageTag: String,
        onSuccess: ((CombinedTrans) -> Unit)? = null,
        onError: ((CombinedTrans) -> Unit)? = null,
        needGrammarCheck: Boolean
    ) {

        val consumer = Consumer<CombinedTrans> {
            // Stored for every outcome, success or error, and cleared again by addContentView, so
            // it only holds the last result since the view was last added.
            mTrans = it
            // A null trans or result gives a null code, which falls through to the generic error
            // branch.
            when (it.trans?.result?.code) {
                0 -> {
                    // 翻译成功
                    val translation: String? = it.trans?.result?.translation
                    tvTranslation.text = translation
                    tvTranslation.textColorResource = R.color.color_floating_translation
                    // The tag holds the text as shown, so it is read back from the view rather
                    // than from the raw translation.
                    tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
                    onSuccess?.invoke(it)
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
                    tvTranslation.textColorResource = R.color.color_floating_failure
                    onError?.invoke(it)
                }
                else -> {
                    tvTranslation.setText(R.string.text_translating_error)
                    tvTranslation.textColorResource = R.color.color_floating_failure
                    onError?.invoke(it)
                }
            }
        }
        translateForDetect(
            tvTranslation = tvTranslation,
            sourceText = sourceText,
            sourceLanguageTag = sourceLanguageTag,
            targetLanguageTag = targetLanguageTag,
            consumer = consumer,
            needGrammarCheck = needGrammarCheck
        )
    }

    override fun removeContentView() {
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
        // Fire-and-forget on GlobalScope: the call returns before the row is written and is not
        // cancelled when the overlay goes away.
        GlobalScope.launch {
            insertTranslateHistoryCoroutine(
                sourceText = text,
                targetText = translation,
                targetLanguageTag = targetLanguageTag,
                isChecked = isChecked,
                context = this@OverlayImpl
            )
        }
    }

    fun updateTranslateHistory(text: String, translation: String, isChecked: Boolean = true) {
        // The source language is always recorded as AUTO; only the target comes from the stored
        // overlay setting.
        val sourceLanguageTag = "AUTO"
        val targetLanguageTag = readOverlayTextLanguageTag(context)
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

    fun readTranslateHistory(text: String, sourceLanguageTag: String, targetLanguageLocaleTag: String): Single<StarTable> {
        val sourceLanguageLocaleTag = sourceLanguageTag
        // Only an exception thrown while building the query is caught here; errors raised later
        // inside the Single reach the subscriber on the main thread.
        return try {
            Transfer.queryTranslateHistory(text, sourceLanguageLocaleTag, targetLanguageLocaleTag)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } catch (e: Exception) {
            e.printStackTrace()
            // On that failure an empty StarTable is emitted instead of an error, so callers cannot
            // tell "no history" from a failed query.
            Single.just(StarTable())
        }
    }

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

        val intent = Intent(action).apply {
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
