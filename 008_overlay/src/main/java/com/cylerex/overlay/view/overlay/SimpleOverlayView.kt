/*
 * Shows a floating window over on-screen text and fills it with a translation, plus an optional
 * grammar badge. It is placed in one of two ways. A node from the accessibility tree makes the
 * view read the node's text, try the history via readTranslateHistory, and fall back to
 * translateForOverlayText. A bare Rect only shows the progress bar and waits for updateTransResult
 * or updateTransFailed. The content view's tag R.id.id_content_view_node_info holds the current
 * node or Rect, and the paths that write a result compare against it, so an answer for an earlier
 * target is not shown. When grammar checking is on, grammarDetailView gets its own window above
 * the target's top-right corner, and removeContentView detaches both windows.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import org.jetbrains.anko.textColorResource

/**
 * Adds window handling and the translation flow to the inflated layout, which must be a
 * BaseOverlayView because createContentView casts it to that type.
 */
open class SimpleOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {
    override fun createContentView(): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.layout_content_view_simple, null)
        // A touch reported as outside the window dismisses the overlay. Returning false leaves
        // every event unconsumed, so touches inside still reach the child views.
        contentView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            return@setOnTouchListener false
        }

        (contentView as BaseOverlayView).setSetOnBackClickListener(object : BaseOverlayView.BackClickListener {
            // Returns true only when the window was attached and has been removed, so a back press
            // is consumed just while the overlay is showing. Any exception is printed and reported
            // as not handled.
            override fun onBackClickListener(): Boolean {
                try {
                    return if (contentView.isAttachedToWindow) {
                        removeContentView()
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return false
            }
        })

        return contentView
    }

    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)

        // The background is chosen once per attach from the grammar flag, so toggling the flag
        // takes effect on the next addContentView.
        if(FloatingStateMachine.grammarCheckEnable) {
            contentView.setBackgroundResource(R.drawable.shape_overlay_grammar_bg)
        } else{
            contentView.setBackgroundResource(R.drawable.shape_overlay_bg)
        }
        val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
        params.x = x
        params.y = y
        // The window is attached or updated hidden. A later updateContentView call makes it
        // visible once a target is known.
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

    fun updateTransFailed(location: Rect) {
        // Only a Rect stored by updateContentView(bounds) can match here. After a node-based
        // update the cast yields null and the error text is not shown.
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        if (location == originLoc) {
            val translateView = contentView.findViewById<TextView>(R.id.tv_translation)
            translateView.setText(R.string.text_translating_error)
            hideProgressBar(contentView)
        }
    }

    fun updateContentView(bounds: Rect) {
        // Reattaches with the last layout params if removeContentView detached the window since
        // addContentView.
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        // Rect compares by value, so the same bounds on an already visible overlay return early
        // and do not restart the progress bar or clear the text.
        if(tempNode == bounds && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.setTag(R.id.id_content_view_node_info, bounds)
        // Clears the previous translation so old text is not shown at the new bounds while the
        // result is pending.
        contentView.findViewById<TextView>(R.id.tv_translation).setText("")
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // The window is given exactly the target's screen bounds. For example, bounds (40, 300,
        // 440, 360) give width 400, height 60 and origin (40, 300) from the top-start corner.
        val params = contentView.layoutParams as WindowManager.LayoutParams
        params.width = bounds.width()
        params.height = bounds.height()
        params.x = bounds.left
        params.y = bounds.top
        params.gravity = Gravity.START or Gravity.TOP
        try {
            // Only the progress bar is shown here. The text arrives later through
            // updateTransResult with the same Rect.
            preTranslate()
            windowManager.updateViewLayout(contentView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Open so subclasses can change how a pushed-in result is shown. A Rect other than the stored
     * one is ignored.
     */
    open fun updateTransResult(location: Rect, response: TransResponse?) {
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        if (originLoc == location) {
            val translateView = contentView.findViewById<TextView>(R.id.tv_translation)

            if (response == null) {
                translateView.setText(R.string.translate_fail);
            } else {
                val tempText = StringBuilder()
                // Joins the returned texts with commas. For example, ["Hello", "world"] builds
                // "Hello,world," and dropLast(1) gives "Hello,world". A null or empty list leaves
                // the builder blank, so the view shows empty text instead of an error.
                response?.result?.texts?.forEach {
                    tempText.append(it)
                    tempText.append(",")
                }
                val textContent =
                    if (tempText.isBlank() == true) tempText else tempText.dropLast(
                        1
                    )
                translateView.text = textContent.toString()
            }
            translateView.textColorResource = R.color.color_floating_translation
            // Keeps the shown result on the text view under its own tag id so other code can read
            // it back.
            translateView.setTag(
                R.id.id_translation_view_trans_result,
                translateView.text
            )
            hideProgressBar(contentView)

            if(FloatingStateMachine.grammarCheckEnable && response?.grammarNew != null) {
                // UNSPECIFIED specs let the badge report its natural size, which then becomes the
                // window size.
                grammarDetailView.measure(makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                val params = (grammarDetailView.layoutParams as? WindowManager.LayoutParams).overlayParams()
                params.width = grammarDetailView.measuredWidth;
                params.height = grammarDetailView.measuredHeight;
                // The badge's right edge lines up with the target's right edge. For example, left
                // 100, width 300 and badge width 120 give x = 280.
                params.x = location.left + location.width() - grammarDetailView.measuredWidth
                // With top 500 and badge height 40, y = 500 - 25 - 40 = 435, so the badge sits
                // above the target.
                params.y = location.top - 25 - grammarDetailView.measuredHeight
                if (!grammarDetailView.isAttachedToWindow) {
                    windowManager.addView(grammarDetailView, params)
                } else {
                    windowManager.updateViewLayout(grammarDetailView, params)
                }


                grammarDetailView.setOnClickListener {
                    // Both windows are removed first, and the detail is opened with the location
                    // and no source text.
                    removeContentView()
                    showGrammarDetail(response.grammarNew!!, location, null)
                }
            }
        }
    }

    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        // Same early return as the Rect overload, here keyed on the node object. Storing the node
        // also lets postTranslate drop late results.
        if(tempNode == nodeInfo && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val bounds = Rect()
        nodeInfo.getBoundsInScreen(bounds)
        val params = contentView.layoutParams as WindowManager.LayoutParams
        params.width = bounds.width()
        params.height = bounds.height()
        params.x = bounds.left
        params.y = bounds.top
        params.gravity = Gravity.START or Gravity.TOP
        try {
            // Empty text after trimming skips translation, but the window is still resized to the
            // node below.
            val sourceText = nodeText(nodeInfo).toString().trim()
            if (!TextUtils.isEmpty(sourceText)) {
                val packageName = nodeInfo.packageName?.toString() ?: ""
                // Falls back to "en" when no target language is stored.
                val targetLanguageTag = context.readOverlayTextLanguageTag() ?: "en"
                dealNodeInfo(sourceText, targetLanguageTag, packageName, nodeInfo, FloatingStateMachine.grammarCheckEnable)
            }
            windowManager.updateViewLayout(contentView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each window is detached only if attached. removeViewImmediate takes it off before returning,
     * and failures are printed so the superclass cleanup still runs.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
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

    override fun onClick(v: View?) {
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar =
            contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar =
            contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)
        progressBar?.visibility = View.GONE
    }

    private fun preTranslate() {
        showProgressBar(contentView)
    }

    private fun postTranslate(
        sourceText: String,
        translation: String,
        targetLanguageTag: String,
        nodeInfo: AccessibilityNodeInfo,
        combinedTrans: CombinedTrans? = null
    ) {
        // A late result for a node the overlay has since left is dropped.
        if (contentView.getTag(R.id.id_content_view_node_info) != nodeInfo) return
        // This overload serves the history path and the translate path. Both first pass the node
        // check above.
        val translateView = contentView.findViewById<TextView>(R.id.tv_translation)
        translateView.setText(translation)
        translateView.textColorResource = R.color.color_floating_translation
        translateView.setTag(
            R.id.id_translation_view_trans_result,
            translateView.text
        )
        hideProgressBar(contentView)
        // Calls the open hook with the text just shown. It is empty here, so subclasses can
        // override it to act on a finished translation.
        postTranslate(translation, targetLanguageTag, translateView)
        if (FloatingStateMachine.grammarCheckEnable) {
            if (combinedTrans?.grammarNew != null) {
                // The click handler passes the source text and a null location, the reverse of
                // updateTransResult.
                grammarDetailView.setOnClickListener {
                    removeContentView()
                    showGrammarDetail(
                        combinedTrans.grammarNew!!,
                        null,
                        sourceText
                    )
                }
            } else {
                // Without grammar data the badge keeps its window space but is hidden. A non-null
                // target locale other than "en" sets the English-only message. "en" leaves the
                // text as it was, because let then yields Unit and the elvis branch is skipped.
                // Only a null combinedTrans or null locale sets the error text.
                grammarDetailView.visibility = View.INVISIBLE
                combinedTrans?.targetLocale?.let {
                    if(it != "en") {
                        grammarDetailView.setText(R.string.eng_support)
                    }
                }?: grammarDetailView.setText(R.string.grammar_check_error)
            }
            grammarDetailView.measure(
                makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            val bounds = Rect()
            // Bounds are read again from the node, so the badge follows the node's current screen
            // position.
            nodeInfo.getBoundsInScreen(bounds)
            val params =
                (grammarDetailView.layoutParams as? WindowManager.LayoutParams).overlayParams()
            params.width = grammarDetailView.measuredWidth
            params.height = grammarDetailView.measuredHeight
            params.x =
                bounds.left + bounds.width() - grammarDetailView.measuredWidth
            // Same placement as in updateTransResult: right edge aligned with the node and 25 px
            // above its top.
            params.y = bounds.top - 25 - grammarDetailView.measuredHeight
            if (!grammarDetailView.isAttachedToWindow) {
                windowManager.addView(
                    grammarDetailView,
                    params
                )
            } else {
                windowManager.updateViewLayout(grammarDetailView, params)
            }
        }
    }

    open fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
    }

    /**
     * Tries a stored translation before calling the network, and logs the start of every attempt.
     */
    private fun dealNodeInfo(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
        needGrammarCheck: Boolean
    ) {
        val translateView = contentView.findViewById<TextView>(R.id.tv_translation)
        preTranslate()
        logStartTranslate(
            sourceText = sourceText,
            targetLanguageTag = targetLanguageTag,
            packageName = packageName
        )
        val single = readTranslateHistory(sourceText, targetLanguageTag)
        // bindToLifecycle ties the subscription to translateView's window attachment, so it ends
        // once the overlay is detached.
        single.bindToLifecycle(translateView)
            .subscribe({ values ->
                when {
                    // A cached hit is a five-item list whose last item is a Boolean. Item 1 is
                    // used as the translation, 2 as the source language and 3 as the target
                    // language. Any other shape counts as a miss.
                    values.size == 5 && values.get(4) is Boolean -> {
                        val sourceLanguage = values.get(2)
                        val targetLanguage = values.get(3)
                        logSuccessTranslate(
                            sourceText = sourceText,
                            sourceLanguage = sourceLanguage.toString(),
                            targetLanguage = targetLanguage.toString(),
                            packageName = packageName,
                            isHistory = true,
                            source = "store"
                        )
                        postTranslate(
                            sourceText,
                            values.get(1).toString(),
                            targetLanguageTag,
                            nodeInfo
                        )
                    }
                    else -> {
                        // 重新翻译
                        translate(
                            sourceText,
                            targetLanguageTag,
                            packageName,
                            nodeInfo,
                            needGrammarCheck
                        )
                    }
                }
            }, {
                // An error while reading the history is treated like a miss and falls back to a
                // fresh translation.
                translate(
                    sourceText,
                    targetLanguageTag,
                    packageName,
                    nodeInfo,
                    needGrammarCheck
                )
            })
    }

    private fun translate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
        needGrammarCheck: Boolean
    ) {
        val translateView = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(
            translateView,
            sourceText,
            targetLanguageTag,
            {// onSuccess

                // A blank or missing translation is not logged as a success. It only hides the
                // progress bar and leaves the text view as it is.
                val translation = it.trans?.result?.translation?.trim()
                if (!TextUtils.isEmpty(translation)) {
                    // A missing detected language is logged as "AUTO" and a missing source as
                    // "unknown".
                    val sourceLanguage = it.trans?.result!!.detectLang ?: "AUTO"
                    val source = it.trans?.result?.source ?: "unknown"
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = sourceLanguage,
                        targetLanguage = targetLanguageTag,
                        packageName = packageName,
                        source = source
                    )
                    postTranslate(
                        sourceText,
                        translation!!,
                        targetLanguageTag,
                        nodeInfo,
                        it
                    )
                } else {
                    hideProgressBar(contentView)
                }
            },
            {// onFail
                // Failures are logged with the service's error message, or "unknown" if none came
                // back. Then the spinner is hidden with no error text set.
                val msg = it.trans?.result?.errorMessage ?: "unknown"
                logFailTranslate(
                    sourceText = sourceText,
                    targetLanguage = targetLanguageTag,
                    packageName = packageName,
                    errorMessage = msg
                )
                hideProgressBar(contentView)
            }, needGrammarCheck
        )
    }
}
