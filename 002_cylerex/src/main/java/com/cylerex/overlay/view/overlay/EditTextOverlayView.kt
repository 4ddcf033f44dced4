/*
 * Places a floating overlay over a text field found through accessibility, translates the field's
 * text, and writes the result back into the field with a set-text action. updateContentView enters
 * editTextNodeInfo, which tries a result stored for the node first, then the translation history,
 * and only then a fresh translation; every path ends by setting the field text through
 * executorAction. rectInScreen is filled when the overlay is fitted over the field and is reused
 * later to place grammarDetailView. The optional handler gets message 300 after a stored or fresh
 * translation and 400 after a failure, and removeContentView detaches both overlay windows.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readEditNodeInfo
import com.cylerex.overlay.data.readOverlayEditTextLanguageTag
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.data.writeEditNodeInfo
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.translate.translateForEditText
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.functions.Consumer
import java.util.Locale
import org.jetbrains.anko.find
import org.jetbrains.anko.setTextColorResource

/**
 * When handler is null, no completion messages are sent, but the translation flow itself is
 * unchanged.
 */
class EditTextOverlayView(context: Context, private val handler: Handler? = null) : OverlayImpl(context) {

    /**
     * Holds the field's bounds in screen coordinates. It is written in showContentView and read
     * when placing grammarDetailView, so that placement relies on preTranslate having run earlier
     * in the same translate call.
     */
    private val rectInScreen = Rect()

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return mInflater.inflate(R.layout.layout_content_edit, null).apply {
            // A touch that arrives as ACTION_OUTSIDE closes the overlay; returning false leaves
            // every touch unconsumed.
            setOnTouchListener { _, event: MotionEvent? ->
                if (event?.action == MotionEvent.ACTION_OUTSIDE) {
                    removeContentView()
                }
                return@setOnTouchListener false
            }
            (this as BaseOverlayView).setOnBackClickListener = object : BaseOverlayView.BackClickListener {
                override fun onBackClickListener(): Boolean {
                    removeContentView()
                    return true
                }
            }
        }
    }

    /**
     * Attaches the content window at x,y, or moves it if it is already attached, but leaves it
     * GONE; it only becomes visible in showContentView. Checking both attachment and parent keeps
     * a repeated call from adding the same view twice, and window manager errors are printed and
     * swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        contentView.layoutParams.let {
            val params = (it as? WindowManager.LayoutParams).overlayParams()
            params.x = x
            params.y = y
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
    }

    /**
     * Unlike the public overload, this only adds and never updates; showContentView applies the
     * final position afterwards through updateViewLayout.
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

    /**
     * Makes the overlay non-focusable so it does not take key focus from the field below, then
     * sizes it to the field exactly. For example, bounds left 40, top 300, right 680, bottom 420
     * give x=40, y=300, width=640, height=120.
     */
    private fun showContentView(nodeInfo: AccessibilityNodeInfo) {
        val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        addContentView(params)
        nodeInfo.getBoundsInScreen(rectInScreen)
        params.x = rectInScreen.left
        params.y = rectInScreen.top
        params.width = rectInScreen.width()
        params.height = rectInScreen.height()
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // The background is chosen from the grammar flag as it stands at show time, not when the
        // translation was requested.
        val isEnable = FloatingStateMachine.grammarCheckEnable
        if (isEnable) {
            contentView.setBackgroundResource(R.drawable.shape_overlay_grammar_bg)
        } else {
            contentView.setBackgroundResource(R.drawable.shape_overlay_bg)
        }
        try {
            windowManager.updateViewLayout(contentView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the status text before detaching so the next show starts blank; grammarDetailView is
     * a separate window and has to be removed on its own before the parent cleanup runs.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                val tvStatus: TextView? = contentView.findViewById(R.id.tv_status)
                tvStatus?.visibility = View.GONE
                tvStatus?.text = ""
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (grammarDetailView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(grammarDetailView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.removeContentView()
    }


    /**
     * Blank or whitespace-only text does nothing. If a stored result exists, it is written
     * straight into the field without showing the overlay or contacting the translator. When no
     * tags are saved, the target defaults to English and the source to the device language.
     */
    private fun editTextNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        val src = nodeInfo.nodeText().toString().trim()
        val nodePkg = nodeInfo.packageName?.toString() ?: ""
        if (!TextUtils.isEmpty(src)) {
            val text = restoreEditInfo(nodeInfo)
            val target = context.readOverlayEditTextLanguageTag() ?: Locale.ENGLISH.language
            val sourceLang = context.readOverlayTextLanguageTag() ?: Locale.getDefault().language
            if (text == null) {
                dealNodeInfo(src, sourceLang, target, nodePkg, nodeInfo)
            } else {
                executorAction(nodeInfo, text)
            }
        }
    }

    /**
     * Returns null when no edit target language is saved, so the English default used elsewhere
     * never reaches the stored lookup.
     */
    private fun restoreEditInfo(nodeInfo: AccessibilityNodeInfo): String? {
        val target = context.readOverlayEditTextLanguageTag() ?: return null
        return context.readEditNodeInfo(nodeInfo, target)
    }

    private fun storeEditInfo(src: String, dst: String, dstLang: String, nodeInfo: AccessibilityNodeInfo) {
        context.writeEditNodeInfo(src, dst, dstLang, nodeInfo)
    }

    /**
     * Replaces the field's whole text through ACTION_SET_TEXT; any exception is ignored, so the
     * field stays unchanged and callers are not told.
     */
    private fun executorAction(nodeInfo: AccessibilityNodeInfo, text: String) {
        try {
            val arguments = Bundle()
            arguments.putCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                text
            )
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
        } catch (e: Exception) {
            // nothing to do.
        }
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar = contentView?.find<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar = contentView?.find<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.GONE
    }

    private fun preTranslate(nodeInfo: AccessibilityNodeInfo) {
        showContentView(nodeInfo)
        showProgressBar(contentView)
    }

    /**
     * The field is updated first, then the pair is recorded through writeEditNodeInfo under
     * dstLang, and only then is the spinner hidden and 300 sent.
     */
    private fun successTranslate(src: String, dst: String, dstLang: String, nodeInfo: AccessibilityNodeInfo) {
        executorAction(nodeInfo, dst)
        storeEditInfo(src, dst, dstLang, nodeInfo)
        hideProgressBar(contentView)
        handler?.sendEmptyMessage(300)
    }

    /**
     * Shows the error in the failure colour, logs it, and schedules the overlay's removal 1200 ms
     * later through hideStatus before sending 400.
     */
    private fun failureTranslate(src: String, target: String, nodePkg: String, msg: String) {
        val tvStatus: TextView? = contentView.findViewById(R.id.tv_status)
        tvStatus?.setText(R.string.text_translating_error)
        tvStatus?.setTextColorResource(R.color.color_floating_failure)
        tvStatus?.visibility = View.VISIBLE
        logFailTranslate("ACTION_EDIT_TEXT_TRANSLATE_ERROR", src, target, nodePkg, msg)
        hideStatus(tvStatus)
        hideProgressBar(contentView)
        handler?.sendEmptyMessage(400)
    }

    /**
     * The history lookup is bound to contentView's lifecycle, so its result is dropped once that
     * view's lifecycle ends.
     */
    private fun dealNodeInfo(src: String, sourceLang: String, target: String, nodePkg: String, nodeInfo: AccessibilityNodeInfo) {
        showProgressBar(contentView)
        logStartTranslate("ACTION_EDIT_TEXT_TRANSLATE_START", src, target, nodePkg)
        readTranslateHistory(src, sourceLang, target)
            .bindToLifecycle(contentView)
            .subscribe(Consumer {
                // A history record counts as a hit only when both text and translation are
                // non-empty; otherwise a fresh translation is requested.
                if (!TextUtils.isEmpty(it.text) && !TextUtils.isEmpty(it.translation)) {
                    logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", src, it.sourceLanguageTag, it.targetLanguageTag, nodePkg, true, "store")
                    // If the field already holds the stored translation, the stored original is
                    // written back instead. For example, with a record of "hello" to "hola" and
                    // the field showing "hola", the field becomes "hello". This branch stores
                    // nothing and sends no handler message.
                    if (src == it.translation) {
                        this@EditTextOverlayView.executorAction(nodeInfo, it.text)
                        this@EditTextOverlayView.hideProgressBar(contentView)
                    } else {
                        this@EditTextOverlayView.successTranslate(src, it.translation, target, nodeInfo)
                    }
                } else {
                    translate(src, sourceLang, target, nodePkg, nodeInfo)
                }
            }, Consumer {
                it.printStackTrace()
                // A failed lookup falls back to a fresh translation instead of reporting failure.
                this@EditTextOverlayView.translate(src, sourceLang, target, nodePkg, nodeInfo)
            })
    }

    private fun translate(src: String, sourceLang: String, target: String, nodePkg: String, nodeInfo: AccessibilityNodeInfo) {
        // preTranslate shows the overlay over the field and fills rectInScreen before the request
        // starts.
        preTranslate(nodeInfo)
        translateForEditText(src, sourceLang, target, Consumer<CombinedTrans> { combinedTrans ->
            when (combinedTrans.trans?.result?.code) {
                0 -> {
                    val dst = combinedTrans.trans?.result?.translation
                    if (dst != null) {
                        // This local sourceLang shadows the parameter and is used only for
                        // logging, with "AUTO" when no language was detected.
                        val sourceLang = combinedTrans.trans?.result!!.detectLang ?: "AUTO"
                        val source = combinedTrans.trans?.result?.source ?: "unknown"
                        logSuccessTranslate("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS", src, sourceLang, target, nodePkg, source = source)
                        insertTranslateHistory(src, dst, target)
                        successTranslate(src, dst, target, nodeInfo)
                        val isEnable = FloatingStateMachine.grammarCheckEnable
                        if (isEnable) {
                            val grammarCheck = combinedTrans.grammarNew
                            if (grammarCheck != null) {
                                // With no alerts, a toast is shown and the overlay closes on the
                                // view's thread; the labelled return skips the grammar detail
                                // view.
                                if (grammarCheck.results?.alerts.isNullOrEmpty()) {
                                    // 内存语法检查没有错误
                                    contentView.post {
                                        Toast.makeText(context, context.getString(R.string.grammar_no_error_tips1), Toast.LENGTH_SHORT).show()
                                        removeContentView()
                                    }
                                    return@Consumer
                                }
                                grammarDetailView.visibility = View.VISIBLE
                                val alertCount = grammarCheck.results?.alerts?.size ?: 1
                                grammarDetailView.text = context.getString(R.string.grammar_detail, alertCount)
                                // Tapping the label opens the grammar result screen with the
                                // result passed as a binder extra; FLAG_ACTIVITY_NEW_TASK is
                                // needed because the view's context is not an activity.
                                grammarDetailView.setOnClickListener {
                                    val context = it.context
                                    val intent = Intent("com.cylerex.translate.GRAMMAR_CHECK_RESULT")
                                    val extras = Bundle()
                                    extras.putBinder("grammar_binder", GrammarBinder(grammarCheck, combinedTrans.grammarSourceText))
                                    intent.putExtras(extras)

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(intent)
                                    removeContentView()
                                }

                                // 1、先测量
                                grammarDetailView.measure(
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                )
                                // 2、再定位View精确位置
                                val params = (grammarDetailView.layoutParams as? WindowManager.LayoutParams).overlayParams()
                                params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                params.width = grammarDetailView.measuredWidth
                                params.height = grammarDetailView.measuredHeight
                                // Aligns the label's right edge with the field's right edge and
                                // puts its bottom 25 px above the field. For a field at left 40,
                                // width 640, top 300 and a 200x60 label, this gives x=480 and
                                // y=215.
                                params.x = rectInScreen.left + rectInScreen.width() - grammarDetailView.measuredWidth
                                params.y = rectInScreen.top - 25 - grammarDetailView.measuredHeight// 25: 间距
                                // The label window is added only when it is not already attached.
                                if (!grammarDetailView.isAttachedToWindow) {
                                    windowManager.addView(grammarDetailView, params)
                                }

                                // In grammar mode the status line shows the translation and the
                                // overlay stays open until it is tapped, touched outside, or
                                // closed with back.
                                val tvStatus = contentView.findViewById<TextView>(R.id.tv_status)
                                tvStatus.setVisibility(View.VISIBLE)
                                tvStatus.text = dst
                            } else {
                                // Without a grammar result, the label is hidden, given a reason
                                // (check error when the source locale is null, or the English-only
                                // notice when it is not "en"), and the overlay is then closed.
                                grammarDetailView.visibility = View.INVISIBLE
                                val sourceLang = combinedTrans.sourceLocale
                                if (sourceLang == null) {
                                    grammarDetailView.setText(R.string.grammar_check_error)
                                } else if (sourceLang != "en") {
                                    // 只支持英文语法检查
                                    grammarDetailView.setText(R.string.eng_support)
                                }
                                contentView.post {
                                    removeContentView()
                                }
                            }
                        } else {
                            // With grammar checking off, a successful translation closes the
                            // overlay right away.
                            contentView.post {
                                removeContentView()
                            }
                        }
                    } else {
                        failureTranslate(src, target, nodePkg, "SUCCESS but translation==null")
                    }
                }
                else -> {
                    failureTranslate(src, target, nodePkg, combinedTrans.trans?.result?.errorMessage
                        ?: "unknown")
                }
            }
        }, Consumer<Throwable> {
            // An error thrown by the request is handled like a failed result, using the
            // throwable's message or "unknown".
            failureTranslate(src, target, nodePkg, it.message ?: "unknown")
        }, context, FloatingStateMachine.grammarCheckEnable)
    }

    /**
     * Removal is posted through the status view itself; if tvStatus is null nothing is scheduled
     * and the overlay stays until closed another way.
     */
    private fun hideStatus(tvStatus: TextView?) {
        tvStatus?.postDelayed({
            removeContentView()
        }, 1200)
    }

    companion object {
        const val TAG = "EditTextOverlayView"
    }
}
