/*
 * Translates the text of an input field reported by an accessibility node and writes the result
 * back into that field. updateContentView hands the node to editTextNodeInfo, which skips blank
 * text. If a translation for this node and the target tag is already saved, it is written at once.
 * Otherwise, when a target tag is set, dealNodeInfo tries the translate history and falls back to
 * translate on error; translate lays the overlay over the field with a progress bar and calls
 * translateForEditText. On success postTranslate sets the text, saves it and removes the overlay;
 * failures show a status message in the overlay.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readEditNodeInfo
import com.cylerex.overlay.data.readOverlayEditTextLanguageTag
import com.cylerex.overlay.data.writeEditNodeInfo
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.translate.translateForEditText
import com.cylerex.tengine.Trans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.functions.Consumer
import org.jetbrains.anko.setTextColorResource

/**
 * 主要处理EditText的文本翻译
 * */
class EditTextOverlayView(context: Context) : OverlayImpl(context) {
    /**
     * Reused holder for the node's screen bounds; showContentView refills it through
     * getBoundsInScreen on each call.
     */
    private val rectInScreen = Rect()

    override fun createContentView(): View {
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.layout_content_edit, null).apply {
                // A touch reported as outside the overlay closes it; returning false leaves the
                // event unconsumed.
                setOnTouchListener { _, event ->
                    when (event.action) {
                        MotionEvent.ACTION_OUTSIDE -> {
                            removeContentView()
                        }
                    }
                    false
                }
            }
    }

    /**
     * Places the view at (x, y) but leaves it GONE; it becomes visible only when showContentView
     * sizes it over a field. It is added when detached and parentless, otherwise its layout is
     * updated, and WindowManager exceptions are printed and swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        params.apply {
            this.x = x
            this.y = y
        }
        contentView.visibility = View.GONE
        try {
            if (!contentView.isAttachedToWindow && contentView.parent == null) {
                windowManager.addView(contentView, params)
            } else {
                windowManager.updateViewLayout(contentView, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds only a detached, parentless view, so a repeat call is a no-op; the caller applies
     * position and size afterwards with updateViewLayout.
     */
    private fun addContentView(params: WindowManager.LayoutParams) {
        if (!contentView.isAttachedToWindow && contentView.parent == null) {
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        editTextNodeInfo(nodeInfo)
    }

    private fun showContentView(nodeInfo: AccessibilityNodeInfo) {
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        addContentView(params)
        nodeInfo.getBoundsInScreen(rectInScreen)

        // 让内容视图覆盖输入框所在的区域
        params.run {
            x = rectInScreen.left
            y = rectInScreen.top
            width = rectInScreen.width()
            height = rectInScreen.height()
        }
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        try {
            windowManager.updateViewLayout(contentView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The status text is hidden and emptied before removal so the next showing does not carry an
     * old message; removeViewImmediate detaches synchronously, and super.removeContentView runs
     * whether or not the view was attached.
     */
    override fun removeContentView() {
        with(contentView) {
            if (isAttachedToWindow) {
                try {
                    findViewById<TextView>(R.id.tv_status)?.visibility = View.GONE
                    findViewById<TextView>(R.id.tv_status)?.text = ""
                    windowManager.removeViewImmediate(contentView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        super.removeContentView()
    }

    /**
     * A saved translation wins over a new request; since restoreEditInfo returns null when no
     * target tag is set, a missing tag means nothing happens at all.
     */
    private fun editTextNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        val sourceText = nodeText(nodeInfo).toString().trim()
        val packageName = nodeInfo.packageName?.toString().orEmpty()
        if (TextUtils.isEmpty(sourceText)) {
            return
        }
        val translatedText = restoreEditInfo(nodeInfo)
        val code = readOverlayEditTextLanguageTag(context)
        if (translatedText != null) {
            executorAction(nodeInfo, translatedText)
        } else if (code != null) {
            dealNodeInfo(sourceText, code, packageName, nodeInfo)
        }
    }

    /**
     * The lookup is keyed by the node and the current target language tag, so changing the tag
     * bypasses earlier saved results.
     */
    private fun restoreEditInfo(nodeInfo: AccessibilityNodeInfo): String? {
        val code = readOverlayEditTextLanguageTag(context) ?: return null
        return readEditNodeInfo(context,nodeInfo, code)
    }

    private fun storeEditInfo(sourceText: String, translation: String, targetLanguageTag: String, nodeInfo: AccessibilityNodeInfo) {
        writeEditNodeInfo(context,sourceText, translation, targetLanguageTag, nodeInfo)
    }

    /**
     * ACTION_SET_TEXT replaces the whole content of the field with the given text; any exception
     * is dropped and the field keeps its text.
     */
    private fun executorAction(nodeInfo: AccessibilityNodeInfo, text: String) {
        try {
            val bundle = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
            }
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle)
        } catch (e: Exception) {

        }
    }

    private fun showProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.apply {
            visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Covers the field and shows the progress bar before the request starts.
     */
    private fun preTranslate(nodeInfo: AccessibilityNodeInfo): Boolean {
        showContentView(nodeInfo)
        contentView.findViewById<TextView>(R.id.tv_status).apply {
        }
        showProgressBar(contentView)
        return true
    }

    /**
     * Order matters: the field is set first, then the result is saved so a later event on the same
     * node is served by restoreEditInfo, then the overlay is cleared.
     */
    private fun postTranslate(sourceText: String, translation: String, targetLanguageTag: String, nodeInfo: AccessibilityNodeInfo) {
        executorAction(nodeInfo, translation)
        storeEditInfo(sourceText, translation, targetLanguageTag, nodeInfo)
        hideProgressBar(contentView)
        removeContentView()
    }

    @SuppressLint("CheckResult", "OverlayViewError")
    private fun dealNodeInfo(sourceText: String, targetLanguageTag: String, packageName: String, nodeInfo: AccessibilityNodeInfo) {
        // History is checked before any network call; bindToLifecycle ties the subscription to the
        // content view's lifecycle.
        logStartTranslate("ACTION_EDIT_TEXT_TRANSLATE_START", sourceText, targetLanguageTag, packageName)

        readTranslateHistory(sourceText, targetLanguageTag)
            .bindToLifecycle(contentView)
            .subscribe(
                {
                    // Only a five-element record ending in a Boolean is used; elements two to four
                    // are the translation and the source and target tags. Any other shape does
                    // nothing and does not reach translate.
                    if (it.size == 5 && it[4] is Boolean) {
                        val (_, translation, sourceLanguageLocaleTag, targetLanguageLocaleTag) = it
                        logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", sourceText, sourceLanguageLocaleTag.toString(), targetLanguageLocaleTag.toString(), packageName, true, "store")
                        postTranslate(sourceText, translation.toString(), targetLanguageTag, nodeInfo)
                    }
                },
                {
                    // A failed history lookup falls back to a live translation.
                    it.printStackTrace()
                    translate(sourceText, targetLanguageTag, packageName, nodeInfo)
                })
    }

    @SuppressLint("CheckResult", "OverlayViewError")
    private fun translate(sourceText: String, targetLanguageTag: String, packageName: String, nodeInfo: AccessibilityNodeInfo) {
        if (!preTranslate(nodeInfo)) {
            return
        }
        // Result code 0 is success, 2 is a network error, and any other code or a null result is a
        // general failure.
        val onSuccess = Consumer<Trans> {
            when {
                // With code 0 but no translation text the field is left unchanged, yet the overlay
                // is still removed.
                it.result?.code == 0 -> {
                    it.result?.translation?.let { translation ->
                        val sourceLanguageLocaleTag = it.result?.detectLang ?: "AUTO"
                        logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", sourceText, sourceLanguageLocaleTag, targetLanguageTag, packageName, false, it.result?.source ?: "unknown")
                        insertTranslateHistory(sourceText, translation, targetLanguageTag)
                        postTranslate(sourceText, translation, targetLanguageTag, nodeInfo)
                    }
                    removeContentView()
                }
                it.result?.code == 2 -> {    //网络错误
                    // The network error message stays visible for two seconds before hideStatus
                    // removes the overlay.
                    contentView.findViewById<TextView>(R.id.tv_status)?.run {
                        setText(R.string.network_error)
                        setTextColorResource(R.color.color_floating_failure)
                        visibility = View.VISIBLE
                    }
                    contentView.findViewById<TextView>(R.id.tv_status).apply {
                        hideStatus(this)
                    }
                }
                else -> {
                    contentView.findViewById<TextView>(R.id.tv_status)?.run {
                        setText(R.string.text_translating_error)
                        setTextColorResource(R.color.color_floating_failure)
                        visibility = View.VISIBLE
                        hideStatus(this)
                    }
                    logFailTranslate("ACTION_EDIT_TEXT_TRANSLATE_ERROR", sourceText, targetLanguageTag, packageName, it.result?.errorMessage ?: "unknown")
                }
            }
            hideProgressBar(contentView)
        }
        // A thrown error shows the failure message and hides the progress bar, but no delayed
        // removal is scheduled, so the overlay stays until an outside touch or another removal.
        val onError = Consumer<Throwable> {
            contentView.findViewById<TextView>(R.id.tv_status)?.run {
                setText(R.string.text_translating_error)
                setTextColorResource(R.color.color_floating_failure)
                visibility = View.VISIBLE
            }
            logFailTranslate("ACTION_EDIT_TEXT_TRANSLATE_ERROR", sourceText, targetLanguageTag, packageName, it.message ?: "unknown")

            hideProgressBar(contentView)
        }
        // The request goes out with both callbacks; the outcome arrives through onSuccess or
        // onError.
        translateForEditText(sourceText, targetLanguageTag, onSuccess, onError, context)
    }

    private fun hideStatus(tvStatus: TextView?) {
        // Removal is posted to the status view with a 2000 ms delay, so it runs only if that view
        // is still attached and processing messages.
        tvStatus?.postDelayed({ removeContentView() }, 2000)
    }

    companion object {
        const val TAG = "EditTextOverlayView"
    }
}
