/*
 * Shows a floating panel next to a target screen area with the target's text, its translation, and
 * copy, speak, star and share buttons. The current target is stored as a tag on the content view.
 * Both updateContentView overloads set it, and updateTransResult and updateTransFailed apply a
 * late result only while their rect still equals that tag, so results for a replaced target are
 * dropped. For an accessibility node the flow is preTranslate, then dealNodeInfo, which tries
 * stored history before falling back to translate; both end in postTranslate or just hide the
 * progress bar. The panel sits above the target, or below it when there is no room, and closes on
 * back, an outside touch, or after sharing.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.databinding.LayoutContentViewNormalBinding
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.view.SmoothMovement
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import org.jetbrains.anko.setTextColorResource
import java.util.Locale

/**
 * Serves as the click listener for every menu button and as a gesture listener. Of the gesture
 * callbacks, only onLongPress does any work.
 */
class GeneralOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener,
    GestureDetector.OnGestureListener {
    /**
     * Assigned in createContentView. Every member that reads it assumes that call has already run;
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var bindingNormal: LayoutContentViewNormalBinding
    /**
     * Reused buffer that getBoundsInScreen fills in contentViewY(nodeInfo), so no Rect is
     * allocated on each update.
     */
    private val rectInScreen = Rect()

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        bindingNormal = LayoutContentViewNormalBinding.inflate(LayoutInflater.from(context))
        // Reports true only when the panel was attached and removeContentView ran. A detached
        // panel, or any exception while removing, yields false.
        bindingNormal.root.setSetOnBackClickListener(object : BaseOverlayView.BackClickListener {
            override fun onBackClickListener(): Boolean {
                return try {
                    if (bindingNormal.root.isAttachedToWindow) {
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
        })
        // A touch outside the panel closes it. Returning false still lets the view handle the
        // event itself.
        bindingNormal.root.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            return@setOnTouchListener false
        }

        bindingNormal.btnCopy.setOnClickListener(this)
        bindingNormal.btnVoice.setOnClickListener(this)
        bindingNormal.btnStar.setOnClickListener(this)
        bindingNormal.btnShared.setOnClickListener(this)
        bindingNormal.btnSettingLanguage.setOnClickListener(this)
        return bindingNormal.root
    }

    /**
     * Attaches the panel as GONE at x, y; it becomes visible only when an updateContentView call
     * sets a target. The card colour follows the grammar-check flag read at this moment, so a
     * later flag change shows only on the next add. WindowManager failures are printed and
     * swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
        params.x = x
        params.y = y
        contentView.visibility = View.GONE

        if (FloatingStateMachine.grammarCheckEnable) {
            bindingNormal.cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.normal_general_grammar_card_color
                )
            )
        } else {
            bindingNormal.cardView.setCardBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.normal_general_card_color
                )
            )
        }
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
     * Shows the error text and hides the loading bar only if location equals the tagged rect. If
     * the tag is an AccessibilityNodeInfo, the safe cast gives null, the comparison fails, and
     * nothing changes.
     */
    fun updateTransFailed(location: Rect) {
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        if (originLoc == location) {
            bindingNormal.tvTranslation.setText(R.string.text_translating_error)
            hideProgressBar(contentView)
        }
    }

    /**
     * Applies recognized text and its translation, but only when location equals the rect tagged
     * by updateContentView(rect). index picks the block of ocrResult.blocks whose text fills
     * tv_content, so it must be within that list. The voice button is shown when text-to-speech
     * supports the stored overlay language (en if none is stored), but this method never hides it.
     */
    fun updateTransResult(
        index: Int,
        location: Rect,
        ocrResult: OcrResult?,
        response: TransResponse?
    ) {
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        if (originLoc == location) {
            val voice = contentView.findViewById<View>(R.id.btn_voice)
            val copy = contentView.findViewById<View>(R.id.btn_copy)
            val star = contentView.findViewById<CheckBox>(R.id.btn_star)
            val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
            val languageTag = context.readOverlayTextLanguageTag() ?: "en"
            val locale = Locale.forLanguageTag(languageTag)
            if (textSpeech.isLanguageAvailable(locale)) {
                voice.visibility = View.VISIBLE
            }

            if (response == null) {
                tvTranslation.setText(R.string.translate_fail)
            } else {
                val stringBuilder = StringBuilder()
                // Each text is followed by a comma, so ["a", "b"] builds "a,b," before the
                // trailing separator is cut to give "a,b".
                response.result?.texts?.forEach {
                    stringBuilder.append(it).append(",")
                }
                // Remove the trailing separator
                if (!stringBuilder.isBlank()) {
                    stringBuilder.deleteCharAt(stringBuilder.length - 1)
                }
                // A single empty text builds "," and trims to "", so the copy button stays hidden.
                // Otherwise its tag carries the joined text that onClick copies.
                if (stringBuilder.isNotEmpty()) {
                    copy.setTag(
                        R.id.id_translation_view_trans_result,
                        stringBuilder.toString()
                    )
                    copy.visibility = View.VISIBLE
                }
                star.visibility = View.VISIBLE
                star.isChecked = false
                tvTranslation.text = stringBuilder.toString()
                tvTranslation.setTextColorResource(R.color.color_floating_translation)
                // The translation is also kept as a tag on the text view, the same key
                // postTranslate uses.
                tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
            }
            val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
            val blocksSize = ocrResult?.blocks?.size ?: 0
            // The loading bar is hidden only in this branch. When the indexed block or its text is
            // missing, the method returns with the bar in its current state.
            if (ocrResult != null
                && ocrResult.blocks != null
                && ocrResult.blocks[index] != null
                && ocrResult.blocks[index].text != null
            ) {
                val text = StringBuilder(ocrResult.blocks[index].text)
                tvContent.text = text.toString()
                // The same movement method is installed by postTranslate and cleared in
                // removeContentView before the view leaves the window.
                tvTranslation.movementMethod = SmoothMovement(context)
                hideProgressBar(contentView)
            } else {
                return
            }
        } else {
            return
        }
    }

    /**
     * Starts a rect target. It attaches the panel if needed, then returns early when this rect is
     * already tagged and visible. Otherwise it clears both texts, shows the loading bar, and tags
     * the rect for updateTransResult and updateTransFailed to match. A hidden panel with the same
     * rect is reset again.
     */
    fun updateContentView(rect: Rect) {
        if (!contentView.isAttachedToWindow) {
            val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        // Rect equality compares the four edges, so a new Rect with the same coordinates counts as
        // the same target.
        if (tempNode == rect && contentView.visibility == View.VISIBLE) {
            return
        }
        contentView.findViewById<TextView>(R.id.tv_translation).text = ""
        contentView.findViewById<TextView>(R.id.tv_content).text = ""
        val loading = contentView.findViewById<View>(R.id.loading_progress_bar)
        loading.visibility = View.VISIBLE
        contentView.setTag(R.id.id_content_view_node_info, rect)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }

        // The plain cast needs the view to hold WindowManager.LayoutParams, which it has once an
        // addView call has succeeded.
        val contentParams = contentView.layoutParams as WindowManager.LayoutParams
        contentParams.width = WindowManager.LayoutParams.MATCH_PARENT
        contentParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        contentParams.gravity = Gravity.START or Gravity.TOP
        // Measured after the texts were cleared, so the height is that of the empty panel with its
        // loading bar.
        contentParams.y = contentViewY(rect)
        try {
            windowManager.updateViewLayout(contentView, contentParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        if (!contentView.isAttachedToWindow) {
            val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        if (tempNode == nodeInfo && contentView.visibility == View.VISIBLE) {
            return
        }

        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }

        val contentParams = contentView.layoutParams as WindowManager.LayoutParams
        contentParams.width = WindowManager.LayoutParams.MATCH_PARENT
        contentParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        contentParams.gravity = Gravity.START or Gravity.TOP

        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val text = nodeInfo.nodeText()
        tvContent.text = text
        val sourceText = text.toString().trim()
        if (!TextUtils.isEmpty(sourceText)) {
            // A node without a package name is logged with an empty string.
            val packageName = nodeInfo.packageName?.toString() ?: ""
            val targetLanguageTag = context.readOverlayTextLanguageTag() ?: "en"
            preTranslate()
            dealNodeInfo(
                sourceText,
                targetLanguageTag,
                packageName,
                FloatingStateMachine.grammarCheckEnable
            )
        }
        // y is measured from whatever content the panel holds at this point.
        contentParams.y = contentViewY(nodeInfo)

        try {
            windowManager.updateViewLayout(contentView, contentParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The movement method is detached before removeViewImmediate. super.removeContentView runs
     * even when the panel was not attached.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                val tvTranslation = bindingNormal.tvTranslation
                tvTranslation.movementMethod = null
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        super.removeContentView()
    }

    // Places the panel above the rect, or below it when there is no room above
    private fun contentViewY(rect: Rect): Int {
        // measure(0, 0) passes UNSPECIFIED on both axes, giving the panel's natural height.
        // Example with a 30 px offset: rect top 500, height 100, panel 300 gives y = 500 - 330 =
        // 170, above the rect. With top 200, y = -130, so y = 200 + 130 = 330, which is 30 px
        // below the rect's bottom at 300.
        contentView.measure(0, 0)
        val rectViewY = rect.top
        val rectViewHeight = rect.height()
        val contentViewHeight = contentView.measuredHeight
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        var y = rectViewY - topHeight

        // A y of exactly 0 also moves the panel below the target.
        if (y <= 0) {
            y = rectViewY + bottomHeight
        }
        return y
    }

    /**
     * Same above-or-below rule as contentViewY(rect), using the node's on-screen bounds.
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
     * Looks the text up in stored history first. A usable entry has five elements: index 1 is the
     * translation, 2 the source language, 3 the target language, and 4 the star flag as a Boolean.
     * Any other shape, or an error from the read, falls back to a network translate. The
     * subscription is bound to tvTranslation through RxLifecycle, so it ends when that view
     * detaches.
     */
    private fun dealNodeInfo(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.text = ""
        logStartTranslate(sourceText, targetLanguageTag, packageName)
        readTranslateHistory(sourceText, targetLanguageTag)
            .bindToLifecycle(tvTranslation)
            .subscribe({
                if (it.size != 5 || it[4] !is Boolean) {
                    translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
                } else {
                    // The stored entry's own target language is used here rather than the
                    // requested one, so voice availability follows the stored language.
                    postTranslate(
                        sourceText,
                        it[3].toString(),
                        it[1].toString(),
                        it[4] as Boolean
                    )
                    logSuccessTranslate(
                        sourceText,
                        it[2].toString(),
                        it[3].toString(),
                        packageName,
                        true,
                        "store"
                    )
                }
            }, {
                translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
            })
    }

    /**
     * Requests a translation and, on a non-empty result, shows it unstarred. It logs the detected
     * language (AUTO if absent) and the provider (unknown if absent). An empty result, or a
     * failure, only hides the loading bar, and the menu that preTranslate hid stays hidden.
     * Failures are logged with their error message, or unknown if there is none.
     */
    private fun translate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.translateForOverlayText(sourceText, targetLanguageTag, {
            val translateResult = it.trans?.result?.translation
            if (!TextUtils.isEmpty(translateResult)) {
                postTranslate(sourceText, targetLanguageTag, translateResult!!, false)
                val sourceLanguageTag = it.trans?.result!!.detectLang ?: "AUTO"
                val provider = it.trans?.result?.source ?: "unknown"
                logSuccessTranslate(
                    sourceText,
                    sourceLanguageTag,
                    targetLanguageTag,
                    packageName,
                    false,
                    provider
                )
            } else {
                hideProgressBar(contentView)
            }
        }, {
            val errorReason = it.trans?.result?.errorMessage ?: "unknown"
            logFailTranslate(sourceText, targetLanguageTag, packageName, errorReason)
            hideProgressBar(contentView)
        }, needGrammarCheck)
    }

    private fun showProgressBar(contentView: View) {
        bindingNormal.loadingProgressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View) {
        bindingNormal.loadingProgressBar.visibility = View.GONE
    }

    /**
     * Puts the panel in the loading state that postTranslate later undoes: menu hidden, both texts
     * empty, loading bar shown.
     */
    private fun preTranslate() {
        bindingNormal.llMenu.visibility = View.GONE
        bindingNormal.tvTranslation.text = ""
        bindingNormal.tvContent.text = ""
        showProgressBar(contentView)
    }

    /**
     * Fills the panel for a finished translation. The voice button is shown or hidden depending on
     * text-to-speech support for targetLanguageTag. The copy button and its tag are set only for a
     * non-empty translation, and the star is checked from isStar.
     */
    private fun postTranslate(
        sourceText: String,
        targetLanguageTag: String,
        translation: String,
        isStar: Boolean
    ) {
        bindingNormal.tvContent.text = sourceText
        val menu = contentView.findViewById<View>(R.id.ll_menu)
        menu.visibility = View.VISIBLE
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageAvailable(locale)) {
            bindingNormal.btnVoice.visibility = View.VISIBLE
        } else {
            bindingNormal.btnVoice.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(translation)) {
            bindingNormal.btnCopy.setTag(R.id.id_translation_view_trans_result, translation)
            bindingNormal.btnCopy.visibility = View.VISIBLE
        }

        bindingNormal.btnStar.visibility = View.VISIBLE
        bindingNormal.btnStar.isChecked = isStar
        bindingNormal.tvTranslation.text = translation
        bindingNormal.tvTranslation.setTextColorResource(R.color.color_floating_translation)
        bindingNormal.tvTranslation.setTag(R.id.id_translation_view_trans_result, translation)
        val movement = SmoothMovement(context)
        bindingNormal.tvTranslation.movementMethod = movement
        hideProgressBar(contentView)
    }

    /**
     * Each button does its work first and then sends its matching ACTION_CLICK broadcast on the
     * local broadcast manager.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_copy -> {
                // The cast assumes the tag set by postTranslate or updateTransResult, which are
                // also the only places here that make the copy button visible.
                val translation = v.getTag(R.id.id_translation_view_trans_result) as String
                // The copy itself is requested through a local broadcast carrying the label
                // floating and the translation text; the toast is shown before that broadcast is
                // sent.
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
                val tvTranslation = bindingNormal.tvTranslation
                // Acts as a toggle: if speech is playing it stops, otherwise it speaks the shown
                // translation. With no stored overlay language nothing is spoken, but
                // ACTION_CLICK_PLAY is still sent.
                val languageTag = context.readOverlayTextLanguageTag()
                if (languageTag != null) {
                    if (!textSpeech.isSpeaking) {
                        val text = tvTranslation.text.toString()
                        val result = textSpeech.speak(text, Locale.forLanguageTag(languageTag))
                        if (!result) {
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
                // A CheckBox flips its checked state before the click listener runs, so this is
                // the new state to store.
                val isChecked = (v as Checkable).isChecked
                val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvContent.text.toString().trim()
                val textTranslation = tvTranslation.text.toString().trim()
                // The history entry is keyed by the trimmed source and translation texts as
                // currently shown.
                updateTranslateHistory(text, textTranslation, isChecked)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_FAVOR))
            }
            R.id.btn_setting_language -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val translation = tvTranslation.text.toString()
            }
            R.id.btn_shared -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()
                val context = v.context
                context.pendingShare(text)

                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                // The panel is removed 400 ms after sharing, posted on the clicked button's queue.
                v.postDelayed({
                    removeContentView()
                }, 400)
            }
        }
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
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
     * Sends ACTION_LONG_CLICK, then flips the menu and the source text separately, so their
     * visibilities can differ afterwards, for example a hidden menu and visible text become a
     * visible menu and hidden text.
     */
    override fun onLongPress(e: MotionEvent) {
        localBroadcastManager.sendBroadcast(Intent(ACTION_LONG_CLICK))
        if (bindingNormal.llMenu.visibility == View.VISIBLE) {
            bindingNormal.llMenu.visibility = View.GONE
        } else {
            bindingNormal.llMenu.visibility = View.VISIBLE
        }
        if (bindingNormal.tvContent.visibility == View.VISIBLE) {
            bindingNormal.tvContent.visibility = View.GONE
        } else {
            bindingNormal.tvContent.visibility = View.VISIBLE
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
     * Action strings for the local broadcasts sent after copy, play, star, share and long-press.
     */
    companion object {
        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
        const val ACTION_LONG_CLICK = "ACTION_LONG_CLICK"
    }
}
