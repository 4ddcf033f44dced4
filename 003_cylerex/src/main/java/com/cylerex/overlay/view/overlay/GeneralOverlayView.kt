/*
 * Shows a floating card over other apps through WindowManager, with a piece of on-screen text and
 * its translation, placed above or below where that text sits on screen. addContentView attaches
 * the card hidden. updateContentView then shows it, skips repeated requests, positions it, and
 * runs preTranslate, dealNodeInfo and translate, which ends in postTranslate or hideProgressBar.
 * State is shared through tags on contentView (the last request key and the translation result)
 * and through targetLanguage. Button taps go through onClick and are reported as local broadcasts;
 * removeContentView detaches the card, stops speech and announces the removal.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import com.cylerex.overlay.R
import com.cylerex.overlay.tools.setTextColorResource
import com.cylerex.overlay.translate.Trans
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GeneralOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {

    private val rectInScreen: Rect = Rect()
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        // Reuses the view's current params when they are WindowManager.LayoutParams; otherwise
        // overlayParams receives null.
        val params = contentView.layoutParams.let { overlayParams(it as? WindowManager.LayoutParams) }
        params.x = x
        params.y = y
        // Attached hidden, so nothing shows until updateContentView gives the card content.
        contentView.visibility = View.GONE
        try {
            // Adding a view that is already attached throws, so an attached card only has its
            // layout updated.
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, params)
            } else {
                windowManager.updateViewLayout(contentView, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateContentView(text: CharSequence, packageName: String, rectInScreen: Rect) {
        super.updateContentView(text, packageName, rectInScreen)
        // The card may have been detached by removeContentView, so it is attached again before it
        // is shown.
        if (!contentView.isAttachedToWindow) {
            val params = contentView.layoutParams.let { overlayParams(it as? WindowManager.LayoutParams) }
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // For example, text "Hi", rect (10,20,110,60) and package "pkg" give
        // "Hi[10,20][110,60]pkg"; the same key while the card is visible returns early, so
        // repeated events do not restart the translation.
        val key = "${text}${rectInScreen.toShortString()}${packageName}"
        val lastKey = contentView.getTag(R.id.id_content_view_node_info)
        if (lastKey == key && contentView.visibility == View.VISIBLE) {
            return
        } else {
            contentView.setTag(R.id.id_content_view_node_info, key)
        }
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // These fields change the params object in place; they take effect when updateViewLayout
        // runs inside the coroutine below.
        val contentParams = contentView.layoutParams as WindowManager.LayoutParams
        contentParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentParams.gravity = Gravity.TOP or Gravity.START
        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val voice = contentView.findViewById<View>(R.id.btn_voice)
        val sourceText = text.toString()
        tvContent.text = sourceText
        MainScope().launch(Dispatchers.IO) {
            val language = targetLanguage ?: Locale.getDefault().toLanguageTag()
            // Place the card next to the source text, then start translating on the main thread
            withContext(Dispatchers.Main) {
                // The voice button stays hidden until postTranslate confirms that text-to-speech
                // supports the target language.
                voice.visibility = View.GONE
                contentParams.y = contentViewY(rectInScreen)
                try {
                    windowManager.updateViewLayout(contentView, contentParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                preTranslate()
                dealNodeInfo(sourceText, targetLanguage = language, packageName = packageName)
            }
        }
    }

    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Stops any speech that is still playing so it does not go on after the card is gone.
        textSpeech.stopSpeak()
        localBroadcastManager.sendBroadcast(Intent(ACTION_REMOVE_VIEW))
        super.removeContentView()
    }

    override fun createContentView(): View {
        val view = let {
            // Inflates with a MaterialComponents light theme, whatever theme the given context
            // has.
            val ctx = ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
            val inflater = LayoutInflater.from(ctx)
            // With a null root the inflated view gets no layout params here; the window params
            // come from overlayParams when the view is added.
            inflater.inflate(R.layout.layout_content_view, null)
        }.apply {
            val contentView = this as? BaseOverlayView
            // Returning true consumes the back event after closing the card.
            contentView?.setSetOnBackClickListener {
                removeContentView()
                true
            }
            setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP -> {
                        v.performClick()
                    }
                    MotionEvent.ACTION_OUTSIDE -> {
                        removeContentView()
                    }
                    else -> {
                        // idle
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                false
            }
        }
        val copy = view.findViewById<View>(R.id.btn_copy)
        val voice = view.findViewById<View>(R.id.btn_voice)
        val star = view.findViewById<View>(R.id.btn_star)
        val shared = view.findViewById<View>(R.id.btn_shared)
        val settingLanguage = view.findViewById<View>(R.id.btn_setting_language)
        copy.setOnClickListener(this)
        voice.setOnClickListener(this)
        star.setOnClickListener(this)
        shared.setOnClickListener(this)
        settingLanguage.setOnClickListener(this)
        return view
    }

    /**
     * y > 0 contentView 在 view的上方
     */
    @Suppress("SameParameterValue")
    private fun contentViewY(rectInScreen: Rect): Int {
        // Both measure specs are 0, which means UNSPECIFIED, so measuredHeight is the card's
        // natural height before any layout.
        contentView.measure(0, 0)
        val rectViewY = rectInScreen.top
        val rectViewHeight = rectInScreen.height()
        val contentViewHeight = contentView.measuredHeight
        // getDimension gives pixels, and the value is truncated to an integer.
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        // For example, with top 500, card height 300 and an offset of 90 px, y = 500 - 390 = 110,
        // above the text. With top 200, y would be -190, so the card goes below instead: 200 +
        // text height 40 + 90 = 330.
        var y = rectViewY - topHeight
        if (y <= 0) {
            y = rectViewY + bottomHeight
        }
        return y
    }

    /**
     * When null, the device's default locale tag is used for both translation and speech.
     */
    var targetLanguage: String? = null

    private fun dealNodeInfo(
        sourceText: String,
        sourceLanguage: String? = null,
        targetLanguage: String,
        packageName: String
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        // Clears the previous result so an old translation never shows beside new source text.
        tvTranslation.text = ""
        logStartTranslate(sourceText = sourceText, targetLanguage = targetLanguage, packageName = packageName)
        translate(sourceText, sourceLanguage, targetLanguage, packageName)
    }

    private fun translate(
        sourceText: String, sourceLanguage: String? = null,
        targetLanguage: String, packageName: String
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        // The first lambda handles a returned result and the second handles a failure; each one
        // ends by hiding the progress bar, either directly or through postTranslate.
        translateForOverlayText(
            tvTranslation,
            sourceText,
            sourceLanguage,
            targetLanguage,
            { trans ->
                val translation = trans.result?.translation
                // An empty translation only hides the progress bar. The menu stays hidden and no
                // success is logged.
                if (!TextUtils.isEmpty(translation)) {
                    // A new translation always starts with the star unchecked.
                    postTranslate(targetLanguage, translation!!, false)
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = sourceLanguage ?: "AUTO", targetLanguage = targetLanguage,
                        packageName = packageName,
                        source = trans.result?.source ?: "unknown"
                    )
                } else {
                    hideProgressBar(contentView)
                }
            },
            { trans ->
                val msg = trans.result?.errorMessage ?: "unknown"
                logFailTranslate(
                    sourceText = sourceText, targetLanguage = targetLanguage,
                    packageName = packageName, errorMessage = msg
                )
                hideProgressBar(contentView)
            })
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.GONE
    }

    private fun preTranslate() {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val menu = contentView.findViewById<View>(R.id.ll_menu)
        // The menu stays hidden while loading, so its buttons cannot act on a stale or empty
        // translation.
        menu.visibility = View.GONE
        tvTranslation.text = ""
        showProgressBar(contentView)
    }

    private fun postTranslate(targetLanguageTag: String, translation: String?, isStar: Boolean) {
        val voice = contentView.findViewById<View>(R.id.btn_voice)
        val copy = contentView.findViewById<View>(R.id.btn_copy)
        val star = contentView.findViewById<CheckBox>(R.id.btn_star)
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val menu = contentView.findViewById<View>(R.id.ll_menu)
        menu.visibility = View.VISIBLE
        val locale = Locale.forLanguageTag(targetLanguageTag)
        // The voice button is shown only when the speech engine reports that the target locale is
        // available.
        if (textSpeech.isLanguageAvailable(locale)) {
            voice.visibility = View.VISIBLE
        }
        if (!TextUtils.isEmpty(translation)) {
            // This tag is what the copy button puts in its clipboard broadcast.
            copy.setTag(R.id.id_translation_view_trans_result, translation)
            copy.visibility = View.VISIBLE
        }
        star.visibility = View.VISIBLE
        star.isChecked = isStar
        tvTranslation.text = translation
        tvTranslation.setTextColorResource(R.color.color_floating_translation)
        // Stores the displayed text, after any conversion by the TextView, under the same tag id.
        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
        hideProgressBar(contentView)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_setting_language -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()
            }
            R.id.btn_star -> {
                // A CheckBox toggles itself before its click listener runs, so this is the new
                // state.
                val isChecked = (v as Checkable).isChecked
                val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                // Both texts are trimmed before they go into the history.
                val text = tvContent.text.toString().trim()
                val trans = tvTranslation.text.toString().trim()
                updateTranslateHistory(text, trans, isChecked)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_FAVOR))
            }
            R.id.btn_copy -> {
                // Reads the translation tagged onto the button by postTranslate.
                val tag = v.getTag(R.id.id_translation_view_trans_result) as String
                // The text goes out as a local broadcast with "label" and "text" extras, after the
                // toast has been shown.
                val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
                intent.putExtra("label", "floating")
                intent.putExtra("text", tag)
                val ctx = context.applicationContext
                Toast.makeText(ctx, R.string.text_copy_success, Toast.LENGTH_SHORT).show()
                localBroadcastManager.sendBroadcast(intent)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))
            }
            R.id.btn_shared -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                // Shares the text of the translation view, not the source text.
                val sourceText = tvTranslation.text.toString()
                pendingShare(v.context, sourceText)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                // The card is removed 400 ms later, after the share has been started.
                v.postDelayed({ removeContentView() }, 400)
            }
            R.id.btn_voice -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()
                // A tap while speaking stops speech; with no target language set, the device's
                // default locale is spoken, as in the translation.
                if (textSpeech.isSpeaking) {
                    textSpeech.stopSpeak()
                } else {
                    val language = targetLanguage ?: Locale.getDefault().toLanguageTag()
                    val locale = Locale.forLanguageTag(language)
                    val state = textSpeech.speak(text, locale)
                    if (!state) {
                        Toast.makeText(
                            context.applicationContext,
                            R.string.playback_error, Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Sent whether the tap started or stopped speech.
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_PLAY))
            }
        }
    }

    /**
     * Actions of the local broadcasts this class sends for removal and for each button tap.
     */
    companion object {
        const val ACTION_REMOVE_VIEW = "ACTION_REMOVE_VIEW"

        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
    }
}
