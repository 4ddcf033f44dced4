/*
 * Shows a translation card in a window-manager overlay and keeps it in step with two kinds of
 * request. A screen rectangle is filled later by OCR and translation results through
 * updateTransResult or updateTransFailed. An accessibility node's text is looked up in translation
 * history and, on a miss, translated over the network. The current rectangle or node is stored as
 * the content view's tag id_content_view_node_info, and results are applied only while that tag
 * still matches. createContentView must run first, since every other method reads bindingFirst.
 * addContentView attaches the card hidden, updateContentView shows and places it, and
 * removeContentView detaches it; card buttons and gestures close it or send local broadcasts.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.data.writeShowTips1
import com.cylerex.overlay.databinding.LayoutContentViewFirstBinding
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.view.SmoothMovement
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import java.util.Locale

import org.jetbrains.anko.textColorResource

/**
 * Serves as the click listener for the card's buttons and as the gesture listener for the root
 * view, so every input handler for the card lives in this class.
 */
class FirstGeneralOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener,
    GestureDetector.OnGestureListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        // bindingFirst is lateinit and is set only here, so any method below that runs before this
        // one throws UninitializedPropertyAccessException.
        bindingFirst = LayoutContentViewFirstBinding.inflate(LayoutInflater.from(context))
        bindingFirst.root.setOnBackClickListener = object :
            BaseOverlayView.BackClickListener {
            // Reports the back press as handled only when the root was attached and removal did
            // not throw; in every other case it returns false.
            override fun onBackClickListener(): Boolean {
                return try {
                    if (bindingFirst.root.isAttachedToWindow) {
                        removeContentView()
                        true
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }
        // An outside touch closes the card. Returning false leaves the event unconsumed.
        bindingFirst.root.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                removeContentView()
            }
            false
        }
        bindingFirst.btnCopy.setOnClickListener(this)
        bindingFirst.btnVoice.setOnClickListener(this)
        bindingFirst.btnStar.setOnClickListener(this)
        bindingFirst.btnShared.setOnClickListener(this)
        bindingFirst.btnSettingLanguage.setOnClickListener(this)
        // Passes this class's gesture callbacks to the root view; onSingleTapUp and onLongPress
        // below depend on this.
        bindingFirst.root.setGestureListener(this)
        return bindingFirst.root
    }

    /**
     * Attaches the card at (x, y) but leaves it GONE; only updateContentView makes it visible. If
     * the view is already attached, only its layout is updated. Any window-manager exception is
     * printed and swallowed, so the view may stay detached.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val layoutParams = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        layoutParams.x = x
        layoutParams.y = y
        contentView.visibility = View.GONE
        try {
            if (!contentView.isAttachedToWindow) {
                windowManager.addView(contentView, layoutParams)
            } else {
                windowManager.updateViewLayout(contentView, layoutParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateTransFailed(location: Rect) {
        // Rect.equals compares coordinates, so a failure for a region other than the one last
        // passed to updateContentView(rect) is ignored.
        val tag = contentView.getTag(R.id.id_content_view_node_info)
        val originLoc = tag as? Rect
        if (originLoc == location) {
            bindingFirst.tvTranslation.setText(R.string.text_translating_error)
            contentView.hideProgressBar()
        }
    }

    /**
     * Applies the OCR text and translation only if location equals the stored rectangle. For
     * example, with Rect(0, 100, 200, 150) stored, a late result for Rect(0, 300, 200, 350)
     * changes nothing.
     */
    fun updateTransResult(location: Rect, ocrResult: OcrResult?, response: TransResponse?) {
        val tag = contentView.getTag(R.id.id_content_view_node_info)
        val originLoc = tag as? Rect
        if (originLoc == location) {
            val voice = contentView.findViewById<View>(R.id.btn_voice)
            val copy = contentView.findViewById<View>(R.id.btn_copy)
            val star = contentView.findViewById<CheckBox>(R.id.btn_star)

            val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
            val llMenu = contentView.findViewById<View>(R.id.ll_menu)
            llMenu.visibility = View.VISIBLE
            // The voice button's visibility depends on the stored overlay language, with "en" as
            // the default. This method can show the button but never hides it.
            val language = Locale.forLanguageTag(
                readOverlayTextLanguageTag(context) ?: "en"
            )
            if (textSpeech.isLanguageAvailable(language)) {
                voice.visibility = View.VISIBLE
            }

            // A null response shows the failure string. The copy and star buttons keep whatever
            // state they had before.
            if (response == null) {
                tvTranslation.setText(R.string.translate_fail)
            } else {
                val stringBuilder = StringBuilder()
                // Each text gets a comma after it, so ["a", "b"] becomes "a,b," and the trailing
                // comma is removed just below, giving "a,b".
                response.result?.texts?.apply {
                    forEach {
                        stringBuilder.append(it).append(",")
                    }
                }
                if (stringBuilder.isNotBlank()) {
                    // drop the trailing separator
                    stringBuilder.deleteCharAt(stringBuilder.length - 1)
                }
                // With no texts the builder stays empty, so copy is not retagged and the
                // translation view shows an empty string.
                if (stringBuilder.isNotEmpty()) {
                    copy.setTag(
                        R.id.id_translation_view_trans_result,
                        stringBuilder.toString()
                    )
                    copy.visibility = View.VISIBLE
                }
                star.visibility = View.VISIBLE
                // A fresh result always starts unstarred here, unlike postTranslate, which
                // restores the saved star state.
                star.isChecked = false
                tvTranslation.text = stringBuilder.toString()
                tvTranslation.textColorResource = R.color.color_floating_translation
                tvTranslation.setTag(
                    R.id.id_translation_view_trans_result,
                    tvTranslation.text
                )
            }
            val size = ocrResult?.blocks?.size ?: 0
            val tvContent = contentView.findViewById<TextView>(R.id.tv_content)

            val sb=StringBuilder()
            // Commas go only between blocks: three blocks A, B and C give "A,B,C", and no blocks
            // give an empty string.
            ocrResult?.blocks?.forEachIndexed { index, block ->
                sb.append(block.text)
                if (index<size -1){
                    sb.append(",")
                }
            }
            tvContent.text = sb.toString()
            tvTranslation.movementMethod = SmoothMovement(context)
            contentView.hideProgressBar()
        }
    }

    /**
     * Shows the card for a screen rectangle. It attaches the card if needed, clears the old text,
     * shows the spinner and stores rect as the tag that later results are matched against.
     */
    fun updateContentView(rect: Rect) {
        if (!contentView.isAttachedToWindow) {
            val contentViewParams =
                overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
            try {
                windowManager.addView(
                    contentView,
                    contentViewParams
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        // The same rectangle already showing is left alone, so a repeated request does not clear a
        // result that is loading or already displayed.
        if (tempNode == rect && contentView.visibility == View.VISIBLE) {
            return
        }
        ////reset
        contentView.findViewById<TextView>(R.id.tv_translation).text = ""
        contentView.findViewById<TextView>(R.id.tv_content).text = ""
        contentView.findViewById<View>(R.id.loading_progress_bar).visibility = View.VISIBLE
        contentView.setTag(R.id.id_content_view_node_info, rect)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val contentViewParams = contentView.layoutParams as WindowManager.LayoutParams
        // Full width with natural height, placed above or below the rectangle by contentViewY.
        contentViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        contentViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        contentViewParams.gravity = Gravity.START or Gravity.TOP
        contentViewParams.y = contentViewY(rect)
        try {
            windowManager.updateViewLayout(
                contentView,
                contentViewParams
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the card for an accessibility node. It fills the screen with the tips background and
     * bubble and pushes the card down by dp100. A translation starts only when the node's trimmed
     * text is not empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        if (!contentView.isAttachedToWindow) {
            val contentViewParams =
                overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
            try {
                windowManager.addView(
                    contentView,
                    contentViewParams
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        // The node stored as the tag is compared with AccessibilityNodeInfo.equals; a match while
        // visible returns before any text or translation work.
        if (tempNode == nodeInfo && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val contentViewParams = contentView.layoutParams as WindowManager.LayoutParams
        contentViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        contentViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentViewParams.gravity = Gravity.START or Gravity.TOP
        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val text = nodeText(nodeInfo)
        tvContent.text = text

        // Inside apply, this is the trimmed text, so lookup and translation use the trimmed form
        // while tvContent first shows the untrimmed text. A null package name becomes an empty
        // string.
        text.toString().trim().apply {
            if (this.isNotEmpty()) {
                val packageName = nodeInfo.packageName?.toString() ?: ""
                val targetLanguageTag =
                    readOverlayTextLanguageTag(context) ?: "en"
                // preTranslate clears the source text set just above; postTranslate later shows it
                // again, trimmed.
                preTranslate()
                dealNodeInfo(
                    this,
                    targetLanguageTag,
                    packageName,
                    FloatingStateMachine.grammarCheckEnable
                )
            }
        }
        bindingFirst.bubble.visibility = View.VISIBLE
        bindingFirst.root.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.user_tips1_background
            )
        )
        bindingFirst.cardRoot.let {
            val params = it.layoutParams as FrameLayout.LayoutParams
            params.topMargin = context.resources.getDimension(R.dimen.dp100).toInt()
            it.layoutParams = params
        }
        // The listener removes itself, so the tips background and bubble are cleared and the flag
        // is written only once for each showing.
        bindingFirst.root.setOnClickListener {
            bindingFirst.bubble.visibility = View.GONE
            bindingFirst.root.setOnClickListener(null)
            bindingFirst.root.setBackgroundColor(Color.TRANSPARENT)
            writeShowTips1(false)
        }
        try {
            windowManager.updateViewLayout(
                contentView,
                contentViewParams
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun removeContentView() {
        // The tips flag is written false on every removal, even when the view was never attached.
        writeShowTips1(false)
        if (contentView.isAttachedToWindow) {
            try {
                // Hiding tvContent and the menu means the next showing starts collapsed;
                // onLongPress is what expands them again.
                bindingFirst.tvTranslation.movementMethod = null
                bindingFirst.tvContent.visibility = View.GONE
                bindingFirst.llMenu.visibility = View.GONE
                // removeViewImmediate detaches synchronously, before super.removeContentView runs.
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.removeContentView()
    }

    /**
     * Reused buffer for node bounds, so no Rect is allocated on each call.
     */
    private val rectInScreen = Rect()

    private fun contentViewY(rect: Rect): Int {
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so measuredHeight is the card's
        // natural height.
        contentView.measure(0, 0)
        val rectViewY = rect.top
        val rectViewHeight = rect.height()
        val contentViewHeight = contentView.measuredHeight
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        // Places the card above the rectangle with a dp30 gap, or below it when that would reach y
        // ≤ 0. If dp30 resolves to 30 px and the card is 200 px tall, rect.top = 500 gives y =
        // 270. rect.top = 100 gives −130, so y becomes 100 + height + 30 instead.
        var y = rectViewY - topHeight
        if (y <= 0) {
            y = rectViewY + bottomHeight
        }
        return y
    }

    /**
     * Applies the same above-or-below rule as the Rect overload, using the node's screen bounds
     * read into rectInScreen.
     */
    private fun contentViewY(nodeInfo: AccessibilityNodeInfo): Int {
        contentView.measure(0, 0)
        nodeInfo.getBoundsInScreen(rectInScreen)
        val rectViewY = rectInScreen.top
        val rectViewHeight = rectInScreen.height()
        val contentViewHeight = contentView.measuredHeight
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        var y = rectViewY - topHeight
        if (y <= 0) {
            y = rectViewY + bottomHeight
        }
        return y
    }

    /**
     * Checks saved history first. A hit shows the stored translation and star state and is logged
     * as cached with source "store". A miss or a lookup error falls through to translate.
     */
    private fun dealNodeInfo(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = ""
        logStartTranslate(
            sourceText = sourceText,
            targetLanguage = targetLanguageTag,
            packageName = packageName
        )
        // bindToLifecycle ties the subscription to tvTranslation, so a lookup still running when
        // the view detaches does not update it; a result for a node no longer shown is dropped.
        val nodeInfo = contentView.getTag(R.id.id_content_view_node_info)
        // The node tag is captured before subscribing, and both callbacks compare against it, so a
        // lookup that finishes after the card has moved on to another node does nothing.
        readTranslateHistory(sourceText, targetLanguageTag)
            .bindToLifecycle(tvTranslation).subscribe({ it ->
                if (contentView.getTag(R.id.id_content_view_node_info) != nodeInfo) return@subscribe
                // A record with an empty source or translation counts as a miss.
                if (it.text.isNullOrEmpty() || it.translation.isNullOrEmpty()) {
                    translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
                } else {
                    // Shows the record's own target language tag, which may differ from the
                    // requested one.
                    postTranslate(sourceText, it.targetLanguageTag, it.translation, it.star)
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = it.sourceLanguageTag,
                        targetLanguage = it.targetLanguageTag,
                        packageName = packageName,
                        isCached = true,
                        source = "store"
                    )
                }
            }, {
                if (contentView.getTag(R.id.id_content_view_node_info) == nodeInfo) translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
            })
    }

    /**
     * Runs the network translation bound to tvTranslation. A success with an empty translation
     * only hides the spinner and leaves the text blank. A failure logs the error message, or
     * "unknown", and hides the spinner.
     */
    private fun translate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(tvTranslation, sourceText, targetLanguageTag, {
            if (!it.trans?.result?.translation.isNullOrEmpty()) {
                it.trans?.result?.apply {
                    postTranslate(
                        sourceText, targetLanguageTag,
                        translation!!,
                        false
                    )
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguage = detectLang ?: "AUTO",
                        targetLanguage = targetLanguageTag,
                        packageName = packageName,
                        source = source ?: "unknown"
                    )
                }
            } else {
                contentView.hideProgressBar()
            }
        }, {
            val error = it.trans?.result?.errorMessage ?: "unknown"
            logFailTranslate(
                sourceText = sourceText,
                targetLanguage = targetLanguageTag,
                packageName = packageName,
                errorMessage = error
            )
            contentView.hideProgressBar()
        }, needGrammarCheck)
    }

    /**
     * Both helpers act on bindingFirst's progress bar whatever view they are called on.
     */
    private fun View.showProgressBar() {
        bindingFirst.loadingProgressBar.visibility = View.VISIBLE
    }

    private fun View.hideProgressBar() {
        bindingFirst.loadingProgressBar.visibility = View.GONE
    }

    /**
     * Collapses the menu, clears both texts and shows the spinner while a lookup runs.
     */
    private fun preTranslate() {
        bindingFirst.llMenu.visibility = View.GONE
        bindingFirst.tvTranslation.text = ""
        bindingFirst.tvContent.text = ""
        contentView.showProgressBar()
    }

    private fun postTranslate(
        sourceText: String,
        targetLanguageTag: String,
        translation: String,
        isStar: Boolean
    ) {
        bindingFirst.tvContent.text = sourceText
        val language = Locale.forLanguageTag(targetLanguageTag)
        // The voice button is shown or hidden according to whether speech supports the target
        // language, so it always reflects the current translation.
        if (textSpeech.isLanguageAvailable(language)) {
            bindingFirst.btnVoice.visibility = View.VISIBLE
        } else {
            bindingFirst.btnVoice.visibility = View.GONE
        }
        // Copy gets its payload only for a non-empty translation; otherwise it keeps its previous
        // tag and visibility.
        if (translation.isNotEmpty()) {
            bindingFirst.btnCopy.setTag(R.id.id_translation_view_trans_result, translation)
            bindingFirst.btnCopy.visibility = View.VISIBLE
        }
        bindingFirst.btnStar.visibility = View.VISIBLE
        bindingFirst.btnStar.isChecked = isStar
        bindingFirst.tvTranslation.setText(translation)
        bindingFirst.tvTranslation.textColorResource = R.color.color_floating_translation
        bindingFirst.tvTranslation.setTag(R.id.id_translation_view_trans_result, translation)
        bindingFirst.tvTranslation.movementMethod = SmoothMovement(context)
        contentView.hideProgressBar()
    }

    /**
     * Each button click also sends its ACTION_CLICK_* local broadcast, so other components can
     * react to it.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_copy -> {
                // Copy reads the text stored on the button by postTranslate or updateTransResult,
                // not the text currently shown.
                val translation = v.getTag(R.id.id_translation_view_trans_result) as String
                // The clipboard write itself is sent as a local broadcast with label "floating";
                // the success toast is shown before that broadcast goes out.
                val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
                intent.putExtra("label", "floating")
                intent.putExtra("text", translation)
                Toast.makeText(
                    context.applicationContext,
                    R.string.text_copy_success,
                    Toast.LENGTH_SHORT
                ).show()
                localBroadcastManager.sendBroadcast(intent)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))
            }
            R.id.btn_voice -> {
                val tvTranslation = bindingFirst.tvTranslation
                val languageTag =
                    readOverlayTextLanguageTag(context)
                // Voice toggles: it speaks the shown translation when idle and stops speech when
                // already speaking. Without a stored language tag nothing is spoken, but the play
                // broadcast is still sent.
                languageTag?.let {
                    if (textSpeech.isSpeaking.not()) {
                        val success = textSpeech
                            .speak(
                                tvTranslation.text.toString(), Locale.forLanguageTag(it)
                            )
                        if (!success) {
                            Toast.makeText(
                                context.applicationContext,
                                R.string.playback_error,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        textSpeech.stopSpeak()
                    }
                }
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_PLAY))
            }
            R.id.btn_star -> {
                // Saves the trimmed source and translation together with the new checked state of
                // the star box.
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
                val trans = tvTranslation.text.toString()
            }
            R.id.btn_shared -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val sourceText = tvTranslation.text.toString()
                // Shares the shown translation, then removes the card 400 ms later on the button's
                // message queue.
                pendingShare(v.context, sourceText)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                v.postDelayed({
                    removeContentView()
                }, 400)
            }
        }
    }

    // OnGestureListener begin
    private fun isTouchPointInView(view: View, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        return y in top..bottom && x in left..right
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // a tap outside the card closes the overlay once the tips bubble is gone
        if (bindingFirst.bubble.visibility == View.GONE) {
            // rawX and rawY are screen coordinates, which match isTouchPointInView's use of
            // getLocationOnScreen.
            val tipInBound =
                isTouchPointInView(bindingFirst.card, e.rawX.toInt(), e.rawY.toInt())
            if (!tipInBound) {
                if (bindingFirst.root.isAttachedToWindow) {
                    removeContentView()
                }
            }

        }
        // Returns true even when nothing was done.
        return true
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return true
    }

    /**
     * A long press inside the card toggles the menu and the source text separately. Both are
     * hidden after removal, so they normally switch together.
     */
    override fun onLongPress(e: MotionEvent) {
        val tipInBound =
            isTouchPointInView(bindingFirst.card, e.rawX.toInt(), e.rawY.toInt())
        if (tipInBound) {
            if (bindingFirst.llMenu.visibility == View.VISIBLE) {
                bindingFirst.llMenu.visibility = View.GONE
            } else {
                bindingFirst.llMenu.visibility = View.VISIBLE
            }
            if (bindingFirst.tvContent.visibility == View.VISIBLE) {
                bindingFirst.tvContent.visibility = View.GONE
            } else {
                bindingFirst.tvContent.visibility = View.VISIBLE
            }
        }
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }

    /**
     * Set only in createContentView; holds the card's child views used throughout.
     */
    private lateinit var bindingFirst: LayoutContentViewFirstBinding

    /**
     * Local broadcast actions sent after the copy, voice, star and share buttons are clicked.
     */
    companion object {
        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
    }
}
