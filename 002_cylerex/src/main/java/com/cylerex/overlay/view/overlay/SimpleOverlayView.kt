/*
 * Shows a floating translation panel laid exactly over an on-screen region and fills it with
 * translated text. addContentView attaches the panel hidden, and one of the updateContentView
 * overloads then resizes it to a Rect or to a node's screen bounds. The panel's
 * R.id.id_content_view_node_info tag holds the region or node it currently shows. Every result
 * path compares against that tag first, so a late answer for an earlier region is ignored. The
 * node path reads translation history first and falls back to translateForOverlayText when there
 * is no usable entry.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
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
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayEditTextLanguageTag
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import org.jetbrains.anko.setTextColorResource
import java.util.Locale

/**
 * Clicks are routed here, but onClick does nothing, so tapping the panel has no effect of its own.
 */
open class SimpleOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener {

    override fun createContentView(): View {
        // The layout is inflated with no parent, and its root is cast to BaseOverlayView, so the
        // layout root must be of that type or the cast throws.
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.layout_content_view_simple, null).also {
                // Returning false leaves every touch unconsumed; the only reaction is removing the
                // panel when the window reports a touch outside it.
                it.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_OUTSIDE) {
                        removeContentView()
                    }
                    false
                }
                (it as BaseOverlayView).setOnBackClickListener = object : BaseOverlayView.BackClickListener {
                    // Back is reported as handled only when the panel was attached and has just
                    // been removed; a detached panel or an exception yields false, leaving back to
                    // other handlers.
                    override fun onBackClickListener(): Boolean {
                        try {
                            val flag = it.isAttachedToWindow
                            if (flag) {
                                removeContentView()
                            }
                            return flag
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return false
                    }

                }
            }
    }

    /**
     * The panel is added with visibility GONE and only becomes visible in an update call; an
     * already attached panel is repositioned with updateViewLayout, because adding the same view
     * twice makes WindowManager throw.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        contentView.setBackgroundResource(R.drawable.shape_overlay_bg)
        with(overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)) {
            this.x = x
            this.y = y
            contentView.visibility = View.GONE
            try {
                if (!contentView.isAttachedToWindow) {
                    windowManager.addView(contentView, this)
                } else {
                    windowManager.updateViewLayout(contentView, this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun updateTransFailed(
        location: Rect
    ) {
        // An as? cast is used because the tag can hold an AccessibilityNodeInfo instead of a Rect;
        // in that case originLoc is null and no error is shown.
        var originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        // Rect equality compares the four coordinates, so a new Rect with the same values still
        // matches the stored one.
        if (location == originLoc){
            contentView.findViewById<TextView>(R.id.tv_translation)
                .setText(R.string.text_translating_error)
            hideProgressBar(contentView)
        }
    }

    fun updateContentView(
        bounds: Rect
    ) {

        // The panel may have been removed by an outside touch or by back, so it is re-added using
        // the layout params it kept.
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //重复性判断
        if (contentView.getTag(R.id.id_content_view_node_info) == bounds && contentView.visibility == View.VISIBLE) {
            return
        }

        // The bounds are stored before layout so that updateTransResult and updateTransFailed can
        // match against them; an unchanged Rect on a visible panel returns early above, so the
        // text is not cleared again.
        contentView.setTag(R.id.id_content_view_node_info, bounds)

        contentView.findViewById<TextView>(R.id.tv_translation).text = ""

        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }

        //添加往顶部了
        with(contentView.layoutParams as WindowManager.LayoutParams) {

            // For bounds (100, 200, 500, 260) the panel becomes 400 by 60 at x 100, y 200; with
            // START or TOP gravity, x and y are offsets from the screen's top-left corner.
            width = bounds.width()
            height = bounds.height()
            x = bounds.left
            y = bounds.top
            gravity = Gravity.START or Gravity.TOP

            try {
                // This only shows the spinner; the text arrives later through updateTransResult or
                // updateTransFailed with the same Rect.
                preTranslate()


                windowManager.updateViewLayout(contentView, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Joins the response's texts into one line; a null response shows the failure string, and a
     * response whose result or texts is null leaves the text empty. The displayed text is also
     * kept under the trans-result tag.
     */
    open fun updateTransResult(
        location: Rect,
        response: TransResponse?
    ) {
        var originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        if (originLoc == location) {
            contentView.findViewById<TextView>(R.id.tv_translation).let {
                with(StringBuilder()) {
                    if (response == null){
                        it.setText(R.string.translate_fail)
                    }else{
                        response.result?.texts?.forEachIndexed { index, s ->
                            this.append(s)
                            // The separator is skipped after the last entry, so ["a","b","c"]
                            // becomes "a,b,c": commas follow only indices 0 and 1 of size 3.
                            if (index < (response.result?.texts?.size ?: 0) - 1) {
                                this.append(",")
                            }
                        }
                        it.text = this.toString()
                    }
                    it.setTextColorResource(R.color.color_floating_translation)
                    it.setTag(R.id.id_translation_view_trans_result, it.text)
                }
                hideProgressBar(contentView)
            }

        }

    }

    /**
     * Node-driven variant: it derives bounds and source text from the accessibility node and
     * starts the lookup itself, rather than waiting for an outside result.
     */
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {

        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //AccessibilityNodeInfo 重复性判断
        if (contentView.getTag(R.id.id_content_view_node_info) == nodeInfo && contentView.visibility == View.VISIBLE) {
            return
        }

        // Storing the node itself lets postTranslate drop results that finish after another node
        // has taken over the panel.
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        contentView.findViewById<TextView>(R.id.tv_translation).text = ""
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val bounds = Rect()
        // Screen coordinates are used because the window params position the panel relative to the
        // whole screen.
        nodeInfo.getBoundsInScreen(bounds)

        //添加往顶部了
        with(contentView.layoutParams as WindowManager.LayoutParams) {

            width = bounds.width()
            height = bounds.height()
            x = bounds.left
            y = bounds.top
            gravity = Gravity.START or Gravity.TOP

            try {
                //解析
                val text = nodeText(nodeInfo).toString().trim()
                // Blank text after trimming starts no lookup, so the panel is shown at the node's
                // bounds with empty text and no spinner.
                if (!TextUtils.isEmpty(text)) {
                    val pkgName = "${nodeInfo.packageName ?: ""}"
                    // Defaults apply when no language is saved: target "en", and source is the
                    // device language, for example "fr" on a French locale.
                    val transTargetTag = readOverlayEditTextLanguageTag(context) ?: "en"
                    val transSourceTag = readOverlayTextLanguageTag(context)
                        ?: Locale.getDefault().language

                    dealNodeInfo(
                        text,
                        transSourceTag,
                        transTargetTag,
                        pkgName,
                        nodeInfo,
                        FloatingStateMachine.grammarCheckEnable
                    )
                }

                windowManager.updateViewLayout(contentView, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The grammar detail view is removed together with the panel so it does not stay on screen
     * alone; the base class cleanup runs last.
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
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility =
            View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility =
            View.GONE
    }

    /**
     * This is the single place where a pending lookup becomes visible to the user.
     */
    private fun preTranslate() {
        showProgressBar(contentView)
    }

    /**
     * A cached or network translation for the current node ends up here; after the text is set and
     * the spinner hidden, control passes to the open overload.
     */
    private fun postTranslate(
        sourceText: String,
        translation: String,
        targetLanguageTag: String,
        nodeInfo: AccessibilityNodeInfo,
        combinedTrans: CombinedTrans? = null
    ) {
        // A late result for a node no longer shown is dropped.
        if (contentView.getTag(R.id.id_content_view_node_info) != nodeInfo) return
        // The displayed translation is also saved in the trans-result tag, as updateTransResult
        // does.
        contentView.findViewById<TextView>(R.id.tv_translation).let {
            it.text = translation
            it.setTextColorResource(R.color.color_floating_translation)
            it.setTag(R.id.id_translation_view_trans_result, it.text)
        }
        hideProgressBar(contentView)
        postTranslate(translation, targetLanguageTag, contentView.findViewById<TextView>(R.id.tv_translation))
    }

    /**
     * Override hook called once the translation is on screen; the default does nothing.
     */
    open fun postTranslate(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView,
    ) {

    }

    /**
     * The history lookup is bound to the translation TextView, so the subscription ends when that
     * view leaves the window. A stored entry is used only if both its text and its translation are
     * non-empty.
     */
    private fun dealNodeInfo(
        sourceText: String,
        sourceLanguageTag: String,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        preTranslate()
//读取数据库
        logStartTranslate(null, sourceText, targetLanguageTag, packageName)
        readTranslateHistory(sourceText, sourceLanguageTag, targetLanguageTag)
            .bindToLifecycle(tvTranslation).subscribe({
                if (!TextUtils.isEmpty(it.text) && !TextUtils.isEmpty(it.translation)) {
                    // Cache hits are logged as cached with source "store", which keeps them apart
                    // from network results.
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = it.sourceLanguageTag,
                        targetLanguage = it.targetLanguageTag,
                        packageName = packageName,
                        isCached = true,
                        source = "store"
                    )
                    postTranslate(
                        sourceText,
                        it.translation,
                        targetLanguageTag,
                        nodeInfo
                    )
                } else {
                    // An empty history entry falls through to a network translation with the same
                    // arguments.
                    translate(
                        sourceText,
                        sourceLanguageTag,
                        targetLanguageTag,
                        packageName,
                        nodeInfo,
                        needGrammarCheck
                    )
                }

            }, {
                // An error while reading history is treated like a miss rather than shown as a
                // failure.
                translate(
                    sourceText,
                    sourceLanguageTag,
                    targetLanguageTag,
                    packageName,
                    nodeInfo,
                    needGrammarCheck
                )
            })
    }

    private fun translate(
        sourceText: String,
        sourceLanguageTag: String,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)

        // Two callbacks follow: the first handles a returned CombinedTrans, the second a failed
        // one, and the grammar-check flag is passed through.
        translateForOverlayText(tvTranslation,
            sourceText,
            sourceLanguageTag,
            targetLanguageTag,
            { combinedTrans ->
                val translation = combinedTrans.trans?.result?.translation?.trim()
                if (!TextUtils.isEmpty(translation)) {
                    // The !! on result holds here because a non-empty translation could only be
                    // read through a non-null result; a missing detected language is logged as
                    // "AUTO".
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = combinedTrans.trans?.result!!.detectLang ?: "AUTO",
                        targetLanguage = targetLanguageTag,
                        packageName = packageName,
                        source = combinedTrans.trans?.result?.source ?: "unknown"
                    )
                    postTranslate(
                        sourceText,
                        translation!!,
                        targetLanguageTag,
                        nodeInfo,
                        combinedTrans
                    )
                } else {
                    // An empty translation hides the spinner and leaves the text cleared, with no
                    // failure message.
                    hideProgressBar(contentView)
                }
            },
            { combinedTrans ->
                logFailTranslate(
                    null, sourceText,
                    targetLanguageTag, packageName,
                    combinedTrans.trans?.result?.errorMessage ?: "unknown"
                )
                // On failure only the spinner is hidden, and the error message is logged or
                // "unknown" is used; no error string is shown, unlike updateTransFailed.
                hideProgressBar(contentView)
            }, needGrammarCheck
        )
    }
}
