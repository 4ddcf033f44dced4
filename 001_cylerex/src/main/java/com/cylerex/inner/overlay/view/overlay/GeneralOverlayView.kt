/*
 * Shows a floating window over other apps with a captured piece of text and its translation, plus
 * copy, speak, favourite and share buttons. The base class supplies contentView, windowManager,
 * textSpeech and localBroadcastManager. This subclass builds and attaches the window. On each
 * updateContentView call it shows the source text, detects languages on the IO dispatcher, then
 * returns to the main thread to start translation and place the window above or below the text's
 * screen rectangle. Clicks and removal are announced as local broadcasts using the companion's
 * action strings.
 */
package com.cylerex.inner.overlay.view.overlay

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.language.matchTargetLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.tools.setTextColorResource
import com.cylerex.inner.overlay.translate.Trans
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Language detection runs on the caller's dispatcher. All view and window work is then moved to
 * Main because those calls must run on the UI thread.
 */
private suspend fun GeneralOverlayView.updateContentLanguage(
    text: String,
    voice: View,
    packageName: String,
    contentParams: WindowManager.LayoutParams,
    clickRect: Rect,
) {
    val language = text.identifierLanguage()
    val targetLanguage  = context.matchTargetLanguage(text)
    // Stored on the view so the voice click handler can later speak in this language.
    this.targetLanguage = targetLanguage
    withContext(Dispatchers.Main) {
        // The voice button is shown only when the speech engine supports the target locale;
        // postTranslate can show it again but never hides it.
        voice.visibility = if (textSpeech.isLanguageAvailable(Locale.forLanguageTag(targetLanguage))) View.VISIBLE else View.GONE
        // Empty text skips translation and leaves the translation area as it was. Non-empty text
        // first clears it and shows the spinner.
        if (!TextUtils.isEmpty(text)) {
            preTranslate()
            // The window may have been removed while detection ran; in that case no translation is
            // started.
            if (contentView.isAttachedToWindow) {
                dealNodeInfo(text, language, targetLanguage, packageName)
            }
        }
        // Recomputed after the text is set, so the measured height reflects the new content.
        contentParams.y = contentViewY(clickRect)
        try {
            // WindowManager throws if the view is no longer attached; the exception is printed and
            // swallowed.
            windowManager.updateViewLayout(contentView, contentParams)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Opens the system chooser for plain text through a PendingIntent. Returns true once sent and
 * false only on ActivityNotFoundException; any other exception propagates to the caller.
 */
fun Context.pendingShare(text: String, subject: String = ""): Boolean{
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // 创建所有可分享相关的选择
        val selectIntent = Intent.createChooser(intent, null)
        // NEW_TASK lets the chooser start from a context that is not an activity.
        selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            this,
            100,
            selectIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        pendingIntent.send()
        return true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}

class GeneralOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {

    companion object {
        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
        const val ACTION_REMOVE_VIEW = "ACTION_REMOVE_VIEW"
    }

    /**
     * Attaches the window at the given offset but keeps it GONE until updateContentView has text
     * to show. If it is already attached, only its layout is updated.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val layoutParams = contentView.layoutParams as? WindowManager.LayoutParams
        val params = overlayParams(layoutParams)
        params.x = x
        params.y = y
        contentView.visibility = View.GONE
        try {
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, params)
            } else {
                windowManager.updateViewLayout(contentView, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters: attach if needed, skip duplicates, make visible, set layout, show the source
     * text, then start language work.
     */
    override fun updateContentView(text: CharSequence, packageName : String, rectInScreen: Rect) {
        super.updateContentView(text, packageName, rectInScreen)

        if (!contentView.isAttachedToWindow) {
            val layoutParams = contentView.layoutParams as? WindowManager.LayoutParams
            val params = overlayParams(layoutParams)
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // For example, the same text at the same bounds in the same app, while the window is
        // visible, returns early, so a repeated event is not translated again. If the window is
        // hidden, the same key still runs again.
        val key = text.toString() + rectInScreen.toShortString() + packageName
        val lastKey = contentView.getTag(R.id.id_content_view_node_info)
        if (lastKey == key && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.setTag(R.id.id_content_view_node_info, key)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // Full width with content height, anchored top-start, so the y computed by contentViewY
        // counts from the top of the screen.
        val layoutParams = contentView.layoutParams as WindowManager.LayoutParams
        layoutParams.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.TOP or Gravity.START
        }

        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val voice = contentView.findViewById<View>(R.id.btn_voice)
        val sourceText = text.toString()
        tvContent.text = sourceText

        // The languages are detected on IO; updateContentLanguage hops back to Main for the views.
        MainScope().launch(Dispatchers.IO) {
            updateContentLanguage(sourceText, voice, packageName, layoutParams, rectInScreen)
        }
    }

    /**
     * Detaches synchronously, stops any speech, broadcasts the removal, and only then lets the
     * base class clean up.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        textSpeech.stopSpeak()
        localBroadcastManager.sendBroadcast(Intent(ACTION_REMOVE_VIEW))
        super.removeContentView()
    }

    override fun createContentView(): View {
        // The Material light theme wrapper lets Material widgets in the layout resolve their
        // attributes from a non-activity context.
        val ctx = ContextThemeWrapper(context, com.cylerex.translate.language.R.style.Theme_MaterialComponents_Light)
        val inflater = LayoutInflater.from(ctx)
        val view: View = inflater.inflate(R.layout.gt_layout_content_view, null)
        (view as? BaseOverlayView)?.apply {
            setOnBackClickListener = {
                removeContentView()
                true
            }
        }
        // A touch outside the overlay dismisses it
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> removeContentView()
                // performClick on ACTION_UP keeps accessibility click handling. Returning false
                // lets the normal touch dispatch continue.
                MotionEvent.ACTION_UP -> v.performClick()
            }
            false
        }
        // All five buttons route to onClick, which switches on the view id.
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
     * Places the window above the rectangle when it fits, otherwise below it. measure(0, 0) uses
     * unspecified specs, giving the content's natural height. Example: if dp30 resolves to 90 px
     * and the content is 300 px tall, a rectangle with top 600 gives 600 − 390 = 210, so the
     * window goes above. A rectangle with top 200 and height 50 gives 200 − 390 < 0, so y = 200 +
     * 50 + 90 = 340, which is 90 px below the rectangle's bottom.
     */
    fun contentViewY(rectInScreen: Rect): Int {
        contentView.measure(0, 0)
        val rectViewY = rectInScreen.top
        val rectViewHeight = rectInScreen.height()
        val contentViewHeight = contentView.measuredHeight
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        val y: Int = if (rectViewY - topHeight > 0) {
            // show top y
            rectViewY - topHeight
        } else {
            // show bottom y
            rectViewY + bottomHeight
        }
        return y
    }

    private val rectInScreen = Rect()
    /**
     * Clears the previous result and logs the start before translating. sourceLanguage may be
     * null, which the success log records as "AUTO".
     */
    fun dealNodeInfo(sourceText: String, sourceLanguage: String? = null, targetLanguage: String?, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = ""
        logStartTranslate(null, sourceText, targetLanguage, packageName)

        translate(sourceText = sourceText, sourceLanguage= sourceLanguage, targetLanguage = targetLanguage, packageName = packageName)
    }

    private fun translate(sourceText: String, sourceLanguage: String? = null, targetLanguage: String?, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        // A success with an empty translation only hides the spinner, so the menu stays hidden as
        // preTranslate left it. A failure is logged with the service's error message, or "unknown"
        // if there is none.
        translateForOverlayText(tvTranslation, sourceText,sourceLanguage,targetLanguage,
            success = { trans ->
            val translation = trans.result?.translation
            if (!TextUtils.isEmpty(translation)) {
                postTranslate(targetLanguage, translation!!, false)
                logSuccessTranslate(null, sourceText, sourceLanguage ?: "AUTO", targetLanguage, packageName, false, trans.result?.source ?: "unknown")
            } else {
                hideProgressBar(contentView)
            }
        }, fail = { trans ->
            logFailTranslate(null,sourceText,targetLanguage,packageName, trans.result?.errorMessage ?: "unknown")
            hideProgressBar(contentView)
        })
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.apply {
            visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Must run before translate. It hides the action menu, clears the old translation and shows
     * the spinner.
     */
    fun preTranslate() {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val menu = contentView.findViewById<View>(R.id.ll_menu)
        menu.visibility = View.GONE
        tvTranslation.text = ""
        showProgressBar(contentView)
    }

    /**
     * Reveals the menu and stores the translation in the copy button's tag for the copy handler.
     * From translate, isStar is always false, so the star starts unchecked.
     */
    private fun postTranslate(targetLanguageTag: String?, translation: String, isStar: Boolean) {
        val copy = contentView.findViewById<View>(R.id.btn_copy)
        val voice = contentView.findViewById<View>(R.id.btn_voice)
        val star = contentView.findViewById<CheckBox>(R.id.btn_star)
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val menu = contentView.findViewById<View>(R.id.ll_menu)
        menu.visibility = View.VISIBLE
        if (textSpeech.isLanguageAvailable(Locale.forLanguageTag(targetLanguageTag))) {
            voice.visibility = View.VISIBLE
        }
        if (!TextUtils.isEmpty(translation)) {
            copy.setTag(R.id.id_translation_view_trans_result, translation)
            copy.visibility = View.VISIBLE
        }
        star.visibility = View.VISIBLE
        star.isChecked = isStar
        tvTranslation.text = translation
        tvTranslation.setTextColorResource(R.color.color_floating_translation)
        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
        hideProgressBar(contentView)
    }

    /**
     * Set by updateContentLanguage. While it is null, a voice tap stops speech instead of
     * speaking.
     */
    var targetLanguage: String? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_copy -> {
                // Reads the translation that postTranslate put in this button's tag. The clipboard
                // is written by whatever receives this broadcast.
                val translation = v.getTag(R.id.id_translation_view_trans_result) as String
                val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT").apply {
                    putExtra("label", "floating")
                    putExtra("text", translation)
                }
                Toast.makeText(
                    context.applicationContext,
                    R.string.text_copy_success,
                    Toast.LENGTH_SHORT
                ).show()
                localBroadcastManager.sendBroadcast(intent)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))
            }
            R.id.btn_voice -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()
                // Works as a toggle: it speaks when idle and a target language is known, otherwise
                // it stops playback. A toast reports when speak returns false.
                if (targetLanguage != null && !textSpeech.isSpeaking()) {
                    val speak: Boolean = textSpeech.speak(text, Locale.forLanguageTag(targetLanguage))
                    if (!speak) {
                        Toast.makeText(
                            context.applicationContext,
                            R.string.playback_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    textSpeech.stopSpeak()
                }
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_PLAY))
            }
            R.id.btn_star -> {
                // The checkbox has already toggled when the click arrives, so isChecked is the new
                // favourite state. The history entry is saved with trimmed source and translation
                // text.
                val isChecked = (v as Checkable).isChecked
                val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvContent.text.toString().trim()
                val translation = tvTranslation.text.toString().trim()
                updateTranslateHistory(text, translation, isChecked)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_FAVOR))
            }
            R.id.btn_setting_language -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()
            }
            R.id.btn_shared -> {
                // Shares whatever the translation view shows, which may be empty if translation
                // failed.
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val translation = tvTranslation.text.toString()
                v.context.pendingShare(text = translation)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                // The window is removed 400 ms after the share through the view's message queue,
                // not at once.
                v.postDelayed({ removeContentView() }, 400)
            }

        }
    }

}
