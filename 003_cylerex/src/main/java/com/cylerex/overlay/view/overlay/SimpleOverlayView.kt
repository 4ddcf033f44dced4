/*
 * Shows a floating window over one screen rectangle, asks for a translation of that rectangle's
 * text and writes the result into the window. updateContentView attaches and sizes the view, then
 * reads the app language on the IO dispatcher and, back on Main, calls dealNodeInfo. dealNodeInfo
 * clears the old result, shows the spinner, logs and calls translate. A successful callback ends
 * in postTranslate, which fills the text view, may play the click guide and hides the spinner.
 * Tapping the overlay broadcasts the text and targetLanguage fields and removes the window.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.compose.runtime.internal.StabilityInferred

import com.airbnb.lottie.LottieAnimationView
import com.cylerex.overlay.R
import com.cylerex.overlay.tools.setTextColorResource
import com.cylerex.overlay.translate.Trans

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The class is Controller of OverlayText
 */
@StabilityInferred(parameters = 0)
open class SimpleOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {

    private val mainScope by lazy { MainScope() }

    /**
     * Null means the preference has not been read yet; the getter fills it on first access, so
     * later reads skip the preferences.
     */
    private var _isShowClickGuide: Boolean? = null

    // Cached flag, backed by shared preferences; monkey runs never touch the preferences
    private var isShowClickGuide: Boolean
        get() {
            // With no stored value the first read yields the default true and caches it; after
            // postTranslate sets it to false, reads return false from the cache.
            return _isShowClickGuide
                ?: (if (ActivityManager.isUserAMonkey()) true else context.getSharedPreferences(
                    "default_key_value", Context.MODE_PRIVATE
                )?.getBoolean(
                    "key_overlay_text_is_show_click_guide", true
                )
                    ?: true).also {
                    _isShowClickGuide = it
                }
        }
        set(value) {
            _isShowClickGuide = value
            // The cache changes even under a monkey run, so the guide still shows only once in
            // that process, but nothing is written.
            if (ActivityManager.isUserAMonkey()) return
            context.getSharedPreferences("default_key_value", Context.MODE_PRIVATE)
                ?.edit()?.putBoolean("key_overlay_text_is_show_click_guide", value)?.apply()
        }
    /**
     * Holds the last text passed to updateContentView; onClick sends it in the broadcast.
     */
    var text: String? = null
    var targetLanguage: String? = null

    override fun createContentView(): View {
        // Inflating through a Material Components light theme wrapper gives the layout that
        // theme's attributes, whatever theme the given context carries.
        val ctx = ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
        val inflater = LayoutInflater.from(ctx)
        @SuppressLint("InflateParams") val view = inflater.inflate(
            R.layout.layout_content_view_simple, null
        )
        // ACTION_DOWN calls performClick, which reaches onClick once updateContentView has set the
        // listener; every branch returns false, so the event is never consumed.
        view.setOnTouchListener { v: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.performClick()
                    return@setOnTouchListener false
                }
                // An outside touch closes the overlay the same way a tap does, but without the
                // broadcast.
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            return@setOnTouchListener false
        }
        return view
    }

    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        params.x = x
        params.y = y
        // The view is placed at (x, y) but kept GONE; updateContentView makes it visible.
        contentView.visibility = View.GONE
        try {
            contentView.apply {
                if (!isAttachedToWindow) {
                    windowManager.addView(this, params)
                } else {
                    windowManager.updateViewLayout(this, params)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateContentView(text: CharSequence, packageName: String, rectInScreen: Rect) {
        super.updateContentView(text, packageName, rectInScreen)
        contentView.setOnClickListener(this)
        this.text = text.toString()
        // This attaches with the view's current params when addContentView has not attached it
        // yet.
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Example: the same text, the same rect "[10,20][110,60]" and the same package while
        // visible match the stored tag, so the method returns before re-laying out or translating
        // again; a hidden view goes on even with the same key.
        val key = text.toString() + rectInScreen.toShortString() + packageName
        val lastKey = contentView.getTag(R.id.id_content_view_node_info)
        if (lastKey == key && contentView.visibility == View.VISIBLE) return
        contentView.setTag(R.id.id_content_view_node_info, key)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // This cast sits outside the try blocks, so it requires the view's params to be
        // WindowManager.LayoutParams.
        val contentParams = contentView.layoutParams as WindowManager.LayoutParams

        // The overlay covers the node's rectangle exactly: the rect (10,20)-(110,60) gives width
        // 100 and height 40 at x=10, y=20, measured from the top-left because of the gravity
        // below.
        contentParams.width = rectInScreen.width()
        contentParams.height = rectInScreen.height()
        contentParams.x = rectInScreen.left
        contentParams.y = rectInScreen.top
        contentParams.gravity = Gravity.TOP or Gravity.START
        try {
            val sourceText = text.toString()
            // The language is read on the IO dispatcher only for non-empty text, and the views are
            // touched back on Main; an empty node still gets its layout updated but no request.
            if (!TextUtils.isEmpty(sourceText)) mainScope.launch(Dispatchers.IO) {
                val language = getAppLanguage()
                withContext(Dispatchers.Main) {
                    dealNodeInfo(sourceText, targetLanguage = language, packageName = packageName)
                }
            }
            // This runs right after the launch, so the new size and position apply before the
            // translation comes back.
            windowManager.updateViewLayout(contentView, contentParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {

    }

    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                // The click listener and the old result are cleared before removal, so a later
                // show starts blank and only a fresh updateContentView makes it clickable again.
                contentView?.setOnClickListener(null)
                contentView.findViewById<TextView>(R.id.tv_translation).text = ""
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The superclass removal runs even when the view was not attached.
        super.removeContentView()
    }

    override fun onClick(v: View?) {
        // This ignores clicks from any other view; the overlay closes after the broadcast is sent.
        if (v == contentView) {
            localBroadcastManager.sendBroadcast(
                Intent(BROADCAST_SIMPLE_CLICK).putExtra(
                    "text", text
                ).putExtra("target_language", targetLanguage)
            )
            removeContentView()
        }
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar: ProgressBar? =
            contentView?.let { it.findViewById<View>(R.id.loading_progress_bar)!! as ProgressBar }
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar: ProgressBar? =
            contentView?.let { it.findViewById<View>(R.id.loading_progress_bar)!! as ProgressBar }
        progressBar?.visibility = View.GONE
    }

    private fun preTranslate() {
        showProgressBar(contentView)
    }

    private fun postTranslate(translation: String, targetLanguageTag: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = translation
        tvTranslation.setTextColorResource(R.color.color_floating_translation)
        // The shown translation is also stored as a tag on the text view under the trans-result
        // id.
        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
        if (isShowClickGuide) {
            val imageView = contentView.findViewById<LottieAnimationView>(R.id.lottie_guide)
            // The guide appears after 400 ms and hides at 4,000 ms, so it is visible for about 3.6
            // seconds; clearing the flag below makes this a once-only hint.
            imageView.postDelayed({
                imageView.visibility = View.VISIBLE
            }, 400)
            imageView.postDelayed({
                imageView.visibility = View.GONE
            }, 4_000L)
            isShowClickGuide = false
        }
        hideProgressBar(contentView)
        postTranslate(translation, targetLanguageTag, tvTranslation)
    }

    /**
     * Hook for subclasses, called after the spinner is hidden with the shown translation; it does
     * nothing by default.
     */
    open fun postTranslate(translation: String, targetLanguageTag: String, tvTranslation: TextView) {}

    private fun dealNodeInfo(sourceText: String, sourceLanguage: String? = null, targetLanguage: String, packageName: String) {
        // The previous result is cleared before the spinner shows, so a stale translation is not
        // visible while the new one loads.
        contentView.findViewById<TextView>(R.id.tv_translation).text = ""
        preTranslate()
        logStartTranslate(sourceText = sourceText, targetLanguage = targetLanguage, packageName = packageName)
        // updateContentView never passes a source language, so it stays null here and is logged as
        // "AUTO" on success.
        translate(sourceText, sourceLanguage, targetLanguage, packageName)
    }

    private fun translate(sourceText: String, sourceLanguage: String? = null, targetLanguage: String, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(tvTranslation, sourceText, sourceLanguage, targetLanguage,  { trans: Trans ->
            val translation = trans.result?.translation?.trim()?.toString()
            // A null, empty or all-whitespace result counts as no translation: only the spinner is
            // hidden and neither the success log nor postTranslate runs.
            if (!TextUtils.isEmpty(translation)) {
                logSuccessTranslate(
                    sourceText = sourceText,
                    sourceLanguage = sourceLanguage ?: "AUTO",
                    targetLanguage = targetLanguage,
                    packageName = packageName,
                    source = trans.result?.source ?: "unknown"
                )
                postTranslate(translation!!, targetLanguage)
            } else {
                hideProgressBar(contentView)
            }
        }, { trans: Trans ->
            logFailTranslate(
                sourceText = sourceText,
                targetLanguage = targetLanguage,
                packageName = packageName,
                errorMessage = trans.result?.errorMessage ?: "unknown"
            )
            // On failure the error message, or "unknown", is logged and the spinner hidden; the
            // text view stays empty from dealNodeInfo.
            hideProgressBar(contentView)
        })
    }
}
