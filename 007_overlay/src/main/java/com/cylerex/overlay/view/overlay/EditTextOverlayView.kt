/*
 * The overlay translates the text of an accessibility edit-field node and writes the result back
 * into that field. updateContentView first tries a translation stored for this node under the
 * saved language tag, then the translation history, and only then a network request through
 * translateForEditText. While the request runs, the content view covers the field's screen bounds
 * and shows a progress bar. It is removed right after success, or 1.2 seconds after an error
 * message on failure, and the optional handler receives 300 on success and 400 on failure.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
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
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.translate.translateForEditText
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import org.jetbrains.anko.setTextColorResource

class EditTextOverlayView(
    context: Context,
    private val handler: Handler? = null
): OverlayImpl(context) {

    /**
     * A single Rect reused by showContentView as the buffer that getBoundsInScreen fills.
     */
    private val rectInScreen = Rect()

    override fun createContentView(): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.layout_content_edit, null).apply {
            @SuppressLint("ClickableViewAccessibility")
            setOnTouchListener { v, event -> when (event.action) {
                // A touch reported outside the view dismisses the overlay; the listener returns
                // false so it never consumes the event.
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
                else                       -> {}
            }
                false
            }
            (this as BaseOverlayView).setSetOnBackClickListener(object : BaseOverlayView.BackClickListener{
                override fun onBackClickListener(): Boolean {
                    try {
                        if(this@apply.isAttachedToWindow) {
                            windowManager.removeView(this@apply)
                        }else{
                            return false
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                        return false
                    }
                    return true
                }
            })
        }
    }

    /**
     * Places the view at the given coordinates but keeps it GONE, so it stays invisible until
     * showContentView has sized it over a field.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        overlayParams(contentView.layoutParams as? WindowManager.LayoutParams).apply {
            this.x = x
            this.y = y
            contentView.visibility = View.GONE
            try {
                if (!contentView.isAttachedToWindow && contentView.parent == null) {
                    windowManager.addView(contentView, this)
                }else{
                    windowManager.updateViewLayout(contentView, this)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    private fun addContentView(params: WindowManager.LayoutParams) {
        // Adding is skipped when the view is already attached or parented, so repeated
        // showContentView calls only update the layout instead of adding the same view twice.
        if(!contentView.isAttachedToWindow && contentView.parent == null) {
            try {
                windowManager.addView(contentView, params)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        editTextNodeInfo(nodeInfo)
    }

    private fun showContentView(nodeInfo: AccessibilityNodeInfo) {
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        // FLAG_NOT_FOCUSABLE keeps key input focus away from the overlay while it covers the
        // field.
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        addContentView(params)
        nodeInfo.getBoundsInScreen(rectInScreen)
        // For field bounds left 40, top 300, right 680, bottom 400, the overlay gets x 40, y 300,
        // width 640 and height 100.
        params.x = rectInScreen.left
        params.y = rectInScreen.top
        params.width = rectInScreen.width()
        params.height = rectInScreen.height()
        if(contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        try {
            windowManager.updateViewLayout(contentView, params)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun removeContentView() {
        if(contentView.isAttachedToWindow) {
            try {
                // The status text is cleared so that the next translation does not show an old
                // error message.
                contentView.findViewById<TextView>(R.id.tv_status)?.apply {
                    visibility = View.GONE
                    text = ""
                }
                windowManager.removeViewImmediate(contentView)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        // The superclass removal runs even when the view was not attached.
        super.removeContentView()
    }

    private fun editTextNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        // Blank or whitespace-only text does nothing; otherwise a stored translation is applied
        // directly, and only when none exists does the history/network path start, with "en" when
        // no language tag is saved.
        nodeInfo.nodeText().toString().trim().let { text ->
            val packageName = nodeInfo.packageName?.toString().orEmpty()
            if (text.isNotEmpty()) {
                restoreEditInfo(nodeInfo)?.let { translation ->
                    executorAction(nodeInfo, translation)
                } ?: dealNodeInfo(text, readOverlayEditTextLanguageTag(context) ?: "en", packageName, nodeInfo)
            }
        }
    }

    /**
     * Returns null when no language tag has been saved, which sends editTextNodeInfo on to
     * dealNodeInfo.
     */
    private fun restoreEditInfo(nodeInfo: AccessibilityNodeInfo)
            : String? = readOverlayEditTextLanguageTag(context)?.let { tag ->
        readEditNodeInfo(context, nodeInfo, tag)
    }

    private fun storeEditInfo(text: String, translation: String, tag: String, nodeInfo: AccessibilityNodeInfo) {
        writeEditNodeInfo(context, text, translation, tag, nodeInfo)
    }

    private fun executorAction(nodeInfo: AccessibilityNodeInfo, translation: String) {
        try {
            val args = Bundle()
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, translation)
            // The Boolean from performAction is ignored, so a field that refuses the new text is
            // not reported as a failure.
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        }catch (e: Exception){
            //原Edittext被清除等问题
        }
    }

    private fun showProgressBar( contentView: View?){
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.apply {
            visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar( contentView: View?){
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.apply {
            visibility = View.GONE
        }
    }

    /**
     * Puts the overlay and spinner over the field before the request starts; it returns true in
     * every case.
     */
    private fun preTranslate(nodeInfo: AccessibilityNodeInfo): Boolean {
        showContentView(nodeInfo)
        val tvStatus: TextView? = contentView.findViewById(R.id.tv_status)
        showProgressBar(contentView)
        return true
    }

    private fun successTranslate(text: String, translation: String, tag: String, nodeInfo: AccessibilityNodeInfo) {
        // The field gets the translation first; storing it lets restoreEditInfo skip translation
        // the next time this node is seen.
        executorAction(nodeInfo, translation)
        storeEditInfo(text, translation, tag, nodeInfo)
        hideProgressBar(contentView)
        // Removal is posted so that it runs after the current UI work instead of in the middle of
        // this callback.
        contentView.post { removeContentView() }
        handler?.sendEmptyMessage(300)
    }

    private fun failureTranslate(text: String, tag: String, packageName: String, message: String) {
        contentView.findViewById<TextView>(R.id.tv_status)?.apply {
            setText(R.string.text_translating_error)
            setTextColorResource(R.color.color_floating_failure)
            visibility = View.VISIBLE
        }.also { tvStatus ->
            logFailTranslate("ACTION_EDIT_TEXT_TRANSLATE_ERROR", text, tag, packageName, message)
            // Removal is delayed so that the error message stays readable for a moment.
            hideStatus(tvStatus)
        }
        hideProgressBar(contentView)
        handler?.sendEmptyMessage(400)
    }

    @SuppressLint("CheckResult")
    private fun dealNodeInfo(text: String, tag: String, packageName: String, nodeInfo: AccessibilityNodeInfo) {
        logStartTranslate("ACTION_EDIT_TEXT_TRANSLATE_START", text, tag, packageName)
        // The history result counts as a hit only if it is a 5-element array whose last element is
        // a Boolean. Element 1 is the translation, and elements 2 and 3 go into the language and
        // tag positions of the log call. Any other shape, or an error, falls back to translate.
        // The subscription is bound to the content view's lifecycle.
        readTranslateHistory(text, tag).bindToLifecycle(contentView).subscribe({ result ->
            if (result !is Array<*> || result.size != 5 || result[4] !is Boolean) {
                translate(text, tag, packageName, nodeInfo)
            } else {
                logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", text, result[2].toString(), result[3].toString(), packageName, true, "store")
                successTranslate(text, result[1].toString(), tag, nodeInfo)
            }
        }) { error ->
            error.printStackTrace()
            translate(text, tag, packageName, nodeInfo)
        }
    }

    @SuppressLint("CheckResult")
    private fun translate(text: String, tag: String, packageName: String, nodeInfo: AccessibilityNodeInfo) {
        if(!preTranslate(nodeInfo))return
        translateForEditText(text, tag, { t ->
            val code = t.trans?.result?.code
            // Success needs result code 0 and a non-null translation; a missing detected language
            // is logged as "AUTO" and a missing source as "unknown".
            if(code != null && code == 0){
                t.trans?.result?.translation?.let {
                    val lang = t.trans?.result?.detectLang ?: "AUTO"
                    val source = t.trans?.result?.source ?: "unknown"
                    logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", text, lang, tag, packageName, source = source)
                    // The history entry written here is what dealNodeInfo reads before it makes
                    // any later request for the same text and tag.
                    insertTranslateHistory(text, it, tag)
                    successTranslate(text, it, tag, nodeInfo)
                } ?: failureTranslate(text, tag, packageName, "SUCCESS but translation==null")
            }else{
                // A non-zero or missing code reports the service's error message, or "unknown"
                // when there is none.
                failureTranslate(text, tag, packageName, t.trans?.result?.errorMessage ?: "unknown")
            }
        }, { e ->
            //失败
            failureTranslate(text, tag, packageName, e.message ?: "unknown")
        }, context, FloatingStateMachine.grammarCheckEnable)
    }

    private fun hideStatus(tvStatus: TextView?) {
        // A null status view means no removal is scheduled here.
        tvStatus?.postDelayed({ removeContentView() }, 1200L)
    }

    companion object {
        const val TAG = "EditTextOverlayView"
    }
}
