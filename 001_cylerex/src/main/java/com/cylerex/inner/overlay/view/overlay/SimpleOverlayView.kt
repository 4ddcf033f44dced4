/*
 * Shows a floating overlay over a chosen on-screen text region, translates that text, and on tap
 * broadcasts the text and its translation before dismissing itself. updateContentView attaches the
 * view, sizes it to the screen rectangle and resets the four text and language fields. It then
 * launches a main-thread coroutine that detects languages and calls dealNodeInfo. dealNodeInfo
 * shows the progress bar and calls translate; a successful result fills the translation TextView,
 * may play a one-time click guide, and ends in the open postTranslate hook. onClick reads the
 * shared fields, and removeContentView clears the listener and text and detaches the view.
 */
package com.cylerex.inner.overlay.view.overlay

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.tools.setTextColorResource
import com.cylerex.inner.overlay.translate.Trans
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Intent action name; onClick builds its Intent from an equal string literal.
 */
const val BROADCAST_SIMPLE_CLICK = "broadcast_simple_click"

open class SimpleOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {

    // 记录原文
    var sourceText: String? = null
    /**
     * Stays empty until a non-blank translation arrives, so an early click broadcasts an empty
     * target text.
     */
    var targetText: String? = null
    /**
     * Both language fields are empty strings until updateContentViewLanguages stores the detected
     * values.
     */
    var sourceLanguage: String? = null
    var targetLanguage: String? = null

    /**
     * Created on first use; coroutines launched here are dispatched on the main thread.
     */
    private val mainScope: CoroutineScope by lazy { MainScope() }

    /**
     * In-memory cache of the preference; null means it has not been read yet.
     */
    private var _isShowClickGuide: Boolean? = null
    /**
     * Whether the click guide animation still has to be shown; it defaults to true when nothing is
     * stored.
     */
    private var isShowClickGuide: Boolean
        set(value) {
            _isShowClickGuide = value
            // Preferences are not touched while a monkey test is running
            if (!ActivityManager.isUserAMonkey()) {
                context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putBoolean("key_overlay_text_is_show_click_guide", value)
                    ?.apply()
            }
        }
        get() {
            // Preferences are read at most once per instance; later reads use the cached value.
            if (_isShowClickGuide == null) {
                _isShowClickGuide = if (ActivityManager.isUserAMonkey()) {
                    true
                } else {
                    context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
                        ?.getBoolean("key_overlay_text_is_show_click_guide", true) ?: true
                }
            }
            return _isShowClickGuide ?: true
        }

    /**
     * The theme wrapper lets the inflated layout resolve Material Components attributes.
     */
    override fun createContentView(): View {
        val context = ContextThemeWrapper(
            this.context,
            com.cylerex.translate.language.R.style.Theme_MaterialComponents_Light
        )
        val layoutInflater = LayoutInflater.from(context)
        return layoutInflater.inflate(R.layout.gt_layout_content_view_simple, null).apply {
            // ACTION_DOWN calls performClick, so the click listener fires on touch down rather
            // than on release. ACTION_OUTSIDE only arrives if the window watches outside touches,
            // and then it dismisses the overlay.
            setOnTouchListener { v, event ->
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        v.performClick()
                    }
                    MotionEvent.ACTION_OUTSIDE -> {
                        removeContentView()
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                false
            }
        }
    }

    /**
     * The view is added hidden at x, y, or only re-laid out if it is already attached; window
     * manager exceptions are printed and swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        contentView.run {
            val params = overlayParams(layoutParams as? WindowManager.LayoutParams).apply {
                this.x = x
                this.y = y
            }
            visibility = View.GONE
            try {
                if (!isAttachedToWindow) {
                    windowManager.addView(this, params)
                } else {
                    windowManager.updateViewLayout(this, params)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 根据文本和屏幕区域更新ContentView
     */
    override fun updateContentView(text: CharSequence, packageName: String, rectInScreen: Rect) {
        super.updateContentView(text, packageName, rectInScreen)
        // 点击后发送广播并移除浮层
        contentView.setOnClickListener(this)

        // Fields are reset for the new text so that stale translation data from the previous
        // selection is never broadcast.
        sourceText = text.toString()
        targetText = ""
        sourceLanguage = ""
        targetLanguage = ""

        // Re-attaches the view if an earlier removeContentView detached it.
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // For example, text "Hi" with rect (10,20,110,60) in package p gives "Hi[10,20][110,60]p".
        val key = text.toString() + rectInScreen.toShortString() + packageName
        // The tag holds the key of the selection currently shown.
        val lastKey: String? = contentView.getTag(R.id.id_content_view_node_info) as? String

        // 相同的选中区域不进行翻译
        if (lastKey == key && contentView.visibility == View.VISIBLE) return

        // Stored before showing, so the next call with the same text, rect and package returns
        // early while the view is visible.
        contentView.setTag(R.id.id_content_view_node_info, key)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // Assumes addContentView installed WindowManager.LayoutParams. The rect (10,20,110,60)
        // gives a 100x40 window at x=10, y=20.
        val wlp = contentView.layoutParams as WindowManager.LayoutParams
        wlp.width = rectInScreen.width()
        wlp.height = rectInScreen.height()
        wlp.x = rectInScreen.left
        wlp.y = rectInScreen.top
        // TOP or START makes x and y offsets from the screen's top-left corner.
        wlp.gravity = Gravity.TOP or Gravity.START
        try {
            val sourceText = text.toString()
            // Empty text skips translation, but the view is still shown at the rectangle.
            if (!TextUtils.isEmpty(sourceText)) {
                // launch dispatches to the main thread later, so updateViewLayout below runs
                // before language detection begins.
                mainScope.launch {
                    updateContentViewLanguages(sourceText, packageName)
                }
            }
            windowManager.updateViewLayout(contentView, wlp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Node-info updates are ignored by this overlay.
     */
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {

    }

    /**
     * removeViewImmediate detaches synchronously, so isAttachedToWindow is false right afterwards.
     */
    override fun removeContentView() {

        if (contentView.isAttachedToWindow) {
            try {
                contentView.setOnClickListener(null)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                tvTranslation.text = ""
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The superclass cleanup runs whether or not the view was attached.
        super.removeContentView()
    }

    override fun onClick(v: View?) {
        // Only taps on the overlay itself trigger the broadcast.
        if (v == contentView) {
            val sourceText = this.sourceText
            val intent = Intent("broadcast_simple_click")
            intent.putExtra("source_text", sourceText)
            intent.putExtra("source_language", sourceLanguage)
            intent.putExtra("target_text", targetText)
            intent.putExtra("target_language", targetLanguage)
            // Sent via the local broadcast manager, so only receivers registered in this process
            // get it.
            localBroadcastManager.sendBroadcast(intent)
            // Dismissing also clears the click listener, so a single overlay sends at most one
            // broadcast per update.
            removeContentView()
        }
    }

    /**
     * Silently does nothing if the view or the progress bar is missing.
     */
    private fun showProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.GONE
    }

    /**
     * 翻译前预处理
     */
    private fun preTranslate() {
        showProgressBar(contentView)
    }

    /**
     * 翻译成功后处理
     */
    private fun postTranslate(translation: String, targetLanguageTag: String) {
        // The tag keeps the displayed translation attached to the view.
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = translation
        tvTranslation.setTextColorResource(R.color.color_floating_translation)
        tvTranslation.setTag(R.id.id_translation_view_trans_result,  tvTranslation.text)

        // After its first display the flag is set to false and persisted (except during monkey
        // tests), so later translations skip the guide.
        if (isShowClickGuide) {
            // Show click guide animation
            val lottieGuide = contentView.findViewById<LottieAnimationView>(R.id.lottie_guide)

            // Both bounds come from the dp54 dimension, so the animation fits a square of that
            // size.
            lottieGuide.maxHeight = context.resources.getDimension(R.dimen.dp54).toInt()
            lottieGuide.maxWidth = context.resources.getDimension(R.dimen.dp54).toInt()
            lottieGuide.scaleType = ImageView.ScaleType.CENTER_INSIDE
            lottieGuide.scale = 1f
            // Appears 400 ms after this call and hides at 4000 ms, so it is visible for about 3.6
            // s.
            lottieGuide.postDelayed({
                lottieGuide.visibility = View.VISIBLE
            }, 400L)
            lottieGuide.postDelayed({
                lottieGuide.visibility = View.GONE
            }, 4_000L)
            isShowClickGuide = false
        }

        hideProgressBar(contentView)

        // The subclass hook runs last, after the text, colour and progress bar have been updated.
        postTranslate(translation, targetLanguageTag, tvTranslation)
    }

    /**
     * Empty by default; SpeechOverlayView overrides it to read the translation aloud.
     */
    open fun postTranslate(translation: String, targetLanguageTag: String, tvTranslation: TextView) {}

    /**
     * Clears the previous translation and shows the spinner before translating; a null
     * sourceLanguage is logged as "AUTO".
     */
    internal fun dealNodeInfo(
        sourceText: String,
        sourceLanguage: String? = null,
        targetLanguage: String,
        packageName: String
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = ""
        preTranslate()
        logStartTranslate(null, sourceText, targetLanguage, packageName)
        translate(sourceText, sourceLanguage, targetLanguage, packageName)
    }

    /**
     * On success a trimmed, non-blank translation is stored in targetText, logged and displayed. A
     * blank result only hides the spinner and leaves targetText as "". Failure logs the error
     * message, or "unknown", and hides the spinner.
     */
    private fun translate(sourceText: String, sourceLanguage: String? = null, targetLanguage: String, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(tvTranslation, sourceText, sourceLanguage, targetLanguage, { trans ->
            val translation = trans.result?.translation?.trim()
            if (!TextUtils.isEmpty(translation)) {
                targetText = translation
                logSuccessTranslate(null, sourceText, sourceLanguage ?: "AUTO", targetLanguage, packageName, false, trans.result?.source ?: "unknown")
                // Non-null here because TextUtils.isEmpty returned false for it.
                postTranslate(translation!!, targetLanguage)
            } else {
                hideProgressBar(contentView)
            }
        }, { trans ->
            logFailTranslate(null, sourceText, targetLanguage, packageName, trans.result?.errorMessage ?: "unknown")
            hideProgressBar(contentView)
        })
    }
}
