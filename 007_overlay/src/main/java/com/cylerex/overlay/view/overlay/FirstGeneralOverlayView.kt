/*
 * Shows a floating translation panel over other apps, filled either from an accessibility node's
 * text or from an OCR result tied to a screen rectangle. Both updateContentView variants attach
 * the view if needed and store the node or rect as a tag under id_content_view_node_info.
 * updateTransResult and updateTransFailed act only when their rect equals that tag, so a response
 * for an earlier request leaves the panel alone. For node text, dealNodeInfo first reads the
 * translate history and falls back to translate, and both paths end in postTranslate. Back,
 * outside touches, taps off the card and sharing all dismiss through removeContentView.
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
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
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
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Locale
import org.jetbrains.anko.setTextColorResource

/**
 * Serves as its own click listener for the menu buttons and as the gesture listener passed to the
 * root view, so taps and long presses on the panel reach onSingleTapUp and onLongPress below.
 */
class FirstGeneralOverlayView(context: Context) : OverlayImpl(context), View.OnClickListener,
    GestureDetector.OnGestureListener {

    /**
     * Reused buffer that getBoundsInScreen overwrites on each contentViewY(nodeInfo) call, so no
     * Rect is allocated per call.
     */
    private val rectInScreen = Rect()

    /**
     * Assigned only in createContentView; every other method reads it, so createContentView must
     * run before any update, click or gesture callback.
     */
    private lateinit var bindingFirst: LayoutContentViewFirstBinding
    /**
     * Action names broadcast through localBroadcastManager after the matching button has done its
     * own work, so receivers elsewhere can react to each menu click.
     */
    companion object {
        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        // Inflated without a parent because the root is later added straight to the WindowManager
        // rather than to a view hierarchy.
        bindingFirst = LayoutContentViewFirstBinding.inflate(LayoutInflater.from(context))
        // Back counts as consumed only when the panel was attached and got removed; a detached
        // view or a thrown exception returns false, so the key is passed on.
        bindingFirst.root.setSetOnBackClickListener(object : BaseOverlayView.BackClickListener {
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

        })
        // ACTION_OUTSIDE is delivered only for touches outside this window, and returning false
        // leaves every event free for the root's other touch handling.
        bindingFirst.root.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    when (event.action) {
                         MotionEvent.ACTION_OUTSIDE -> {
                            removeContentView()
                        }
                        else -> {}
                    }
                    return false
                }
            })
        // copy
        bindingFirst.btnCopy.setOnClickListener(this)
        // voice
        bindingFirst.btnVoice.setOnClickListener(this)
        // star
        bindingFirst.btnStar.setOnClickListener(this)
        // share
        bindingFirst.btnShared.setOnClickListener(this)
        bindingFirst.btnSettingLanguage.setOnClickListener(this)
        // Routes the root's touches into this class's GestureDetector callbacks below.
        bindingFirst.root.setGestureListener(this)
        return bindingFirst.root
    }

    /**
     * Positions the panel at x,y but leaves it GONE; it only becomes visible when an
     * updateContentView variant runs. It adds the view when detached and otherwise updates the
     * layout, so repeated calls never add it twice.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        // as? yields null when the view has no WindowManager params yet, and overlayParams is
        // called on that nullable value.
        val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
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
     * Rect equality is by coordinates, so a failure for a rect other than the one stored by
     * updateContentView(rect) leaves the current panel untouched.
     */
    fun updateTransFailed(location: Rect) {
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        // prevent updates for the window there is no translation request.
        if (originLoc == location) {
            bindingFirst.tvTranslation.setText(R.string.text_translating_error)
            hideProgressBar(contentView)
        }
    }

    /**
     * Fills the panel for the OCR path once the rect matches the stored tag. Example: texts
     * ["Hello","World"] become "Hello,World" in tv_translation, and OCR blocks "A","B" become
     * "A,B" in tv_content.
     */
    fun updateTransResult(
        location: Rect,
        ocrResult: OcrResult?,
        response: TransResponse?
    ) {
        val originLoc = contentView.getTag(R.id.id_content_view_node_info) as? Rect
        // prevent updates for the window there is no translation request.
        if (originLoc == location) {
            val voice = contentView.findViewById<View>(R.id.btn_voice)
            val copy = contentView.findViewById<View>(R.id.btn_copy)
            val star = contentView.findViewById<CheckBox>(R.id.btn_star)
            val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
            val menu = contentView.findViewById<View>(R.id.ll_menu)
            menu.visibility = View.VISIBLE

            // Voice is shown when text-to-speech supports the stored target locale, defaulting to
            // "en"; nothing here hides it again.
            val languageTag = context.readOverlayTextLanguageTag() ?: "en"
            val locale = Locale.forLanguageTag(languageTag)
            val state = textSpeech.isLanguageAvailable(locale)
            if (state) {
                voice.visibility = View.VISIBLE
            }

            if (response == null) {
                tvTranslation.setText(R.string.translate_fail)

            } else {
                val stringBuilder = StringBuilder()
                val result = response.result
                // Each text is followed by a comma, so ["a","b"] builds "a,b," and the next step
                // trims it to "a,b"; a null result or empty list leaves the builder empty.
                result?.texts?.forEach {
                    stringBuilder.append(it)
                    stringBuilder.append(",")
                }

                // drop the trailing separator
                if (stringBuilder.isNotBlank()) {
                    stringBuilder.setLength(stringBuilder.length - 1)
                }

                // Copy is revealed only when there is text, and its tag holds the exact string the
                // copy click sends.
                if (stringBuilder.isNotEmpty()) {
                    copy.setTag(
                        R.id.id_translation_view_trans_result,
                        stringBuilder.toString()
                    )
                    copy.visibility = View.VISIBLE
                }
                // The star is always reset unchecked here because OCR results are not looked up in
                // the history.
                star.visibility = View.VISIBLE
                star.isChecked = false
                tvTranslation.text = stringBuilder.toString()
                tvTranslation.setTextColorResource(R.color.color_floating_translation)
                tvTranslation.setTag(
                    R.id.id_translation_view_trans_result,
                    tvTranslation.text
                )
            }
            val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
            val sb = StringBuilder()
            // Commas go only between blocks, so no trimming is needed; a null ocrResult or null
            // blocks gives size 0 and an empty tv_content.
            val size = ocrResult?.blocks?.size ?: 0
            ocrResult?.blocks?.forEachIndexed { index, block ->
                val text = block.text
                sb.append(text)
                if (index < size - 1){
                    sb.append(",")
                }
            }
            val text = sb.toString()
            tvContent.text = text

            // removeContentView clears this movement method again, so it is reinstalled for every
            // result shown.
            tvTranslation.movementMethod = SmoothMovement(context)
            hideProgressBar(contentView)
        }
    }

    /**
     * Starts the OCR path for a screen rect. Asking again for the same rect while the panel is
     * visible returns early and keeps the current result; otherwise both texts are cleared, the
     * progress bar shown, and the panel placed above or below the rect. The result arrives later
     * through updateTransResult or updateTransFailed.
     */
    fun updateContentView(rect: Rect) {

        if (!contentView.isAttachedToWindow) {
            val params = (contentView.layoutParams as? WindowManager.LayoutParams).overlayParams()
            try {
                windowManager.addView(contentView, params)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        //prevent duplicate updates
        if (tempNode == rect && contentView.visibility == View.VISIBLE) return
        contentView.findViewById<TextView>(R.id.tv_translation).setText("")
        contentView.findViewById<TextView>(R.id.tv_content).setText("")
        val view = contentView.findViewById<View>(R.id.loading_progress_bar)
        view.visibility = View.VISIBLE

        // Must be stored before any result arrives, since both update methods compare their rect
        // against this tag.
        contentView.setTag(R.id.id_content_view_node_info, rect)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // Unlike the as? above, this cast expects the view to already carry window params from
        // addView or addContentView.
        val contentViewLayoutParams = (contentView.layoutParams as WindowManager.LayoutParams)
        // Full width and natural height, with only y derived from the rect; x keeps its earlier
        // value.
        contentViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        contentViewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        contentViewLayoutParams.gravity = Gravity.TOP or Gravity.START
        contentViewLayoutParams.y = contentViewY(rect)

        try {
            windowManager.updateViewLayout(contentView, contentViewLayoutParams)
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
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        //prevent duplicate updates
        if (tempNode == nodeInfo && contentView.visibility == View.VISIBLE) return
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        val contentViewLayoutParams = (contentView.layoutParams as WindowManager.LayoutParams)
        contentViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        contentViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        contentViewLayoutParams.gravity = Gravity.TOP or Gravity.START

        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val text = nodeInfo.nodeText()
        tvContent.text = text
        // Whitespace-only text skips translation entirely, leaving the panel with no progress bar
        // and no result.
        val sourceText = text.toString().trim()
        if (!TextUtils.isEmpty(sourceText)) {
            // Package name is only used for logging and falls back to an empty string when the
            // node reports none.
            val packageName = nodeInfo.packageName?.toString() ?: ""
            val targetLanguageTag = context.readOverlayTextLanguageTag() ?: "en"
            // Hides the menu, clears both texts and shows the progress bar before the async
            // lookup, so the stored or network result replaces a blank panel.
            preTranslate()
            dealNodeInfo(
                sourceText = sourceText,
                targetLanguageTag = targetLanguageTag,
                packageName = packageName,
                needGrammarCheck = FloatingStateMachine.grammarCheckEnable
            )
        }

        bindingFirst.bubble.visibility = View.VISIBLE
        bindingFirst.root.setBackgroundColor(ContextCompat.getColor(context, R.color.user_tips1_background))
        bindingFirst.cardRoot.updateLayoutParams<FrameLayout.LayoutParams> {
            topMargin = context.resources.getDimension(R.dimen.dp100).toInt()
        }
        // The listener removes itself on its first tap, so the tips layer is dismissed once and
        // later taps reach the gesture handling instead.
        bindingFirst.root.setOnClickListener(object :View.OnClickListener{
            override fun onClick(it: View) {
                bindingFirst.bubble.visibility = View.GONE
                bindingFirst.root.setOnClickListener(null)
                bindingFirst.root.setBackgroundColor(0)
                writeShowTips1(false)
            }
        })

        try {
            windowManager.updateViewLayout(contentView, contentViewLayoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every removal writes the tips flag false, even when the view is already detached. The menu
     * and source text are hidden so the next showing starts collapsed, and removeViewImmediate
     * detaches synchronously before super runs.
     */
    override fun removeContentView() {
        writeShowTips1(false)
        if (contentView.isAttachedToWindow) {
            try {
                bindingFirst.tvTranslation.movementMethod = null
                bindingFirst.tvContent.visibility = View.GONE
                bindingFirst.llMenu.visibility = View.GONE
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.removeContentView()
    }

    /**
     * measure(0, 0) uses unspecified specs, so measuredHeight is the panel's natural height.
     * Example with a 30 px offset: rect top 500, height 40, panel 300 gives 500 − 330 = 170 > 0,
     * above the rect; rect top 200 gives −130, so y = 200 + 40 + 30 = 270, below it. A result of
     * exactly 0 also goes below.
     */
    private fun contentViewY(rect: Rect): Int {
        contentView.measure(0, 0)
        val rectViewY = rect.top
        val rectViewHeight = rect.height()
        val contentViewHeight = contentView.measuredHeight
        val yOffset = context.resources.getDimension(R.dimen.dp30).toInt()
        val topHeight = contentViewHeight + yOffset
        val bottomHeight = rectViewHeight + yOffset
        val y = rectViewY - topHeight
        return if (y > 0) {
            y
        } else {
            rectViewY + bottomHeight
        }
    }

    /**
     * Same placement rule as the rect version, using the node's on-screen bounds read into
     * rectInScreen.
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
        val y = rectViewY - topHeight
        return if (y > 0) {
            y
        } else {
            rectViewY + bottomHeight
        }
    }

    /**
     * Tries the stored history first; a 5-element array whose index 4 is a Boolean is read as
     * translation at 1, source tag at 2, target tag at 3 and star state at 4. Any other shape, or
     * an error from the lookup, falls back to translate. bindToLifecycle ties the subscription to
     * tvTranslation's attachment.
     */
    private fun dealNodeInfo(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean,

        ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        tvTranslation.setText("")
        logStartTranslate(
            originLanguage = sourceText,
            targetLanguage = targetLanguageTag,
            packageName = packageName
        )
        val disposable: Disposable = readTranslateHistory(sourceText, targetLanguageTag)
            .bindToLifecycle(tvTranslation)
            .subscribe(object : Consumer<Array<Any?>> {
                override fun accept(it: Array<Any?>) {
                    // Indices 1 to 3 are expected non-null whenever index 4 holds a Boolean.
                    if (it.size == 5 && it[4] is Boolean) {
                        val translation = it[1]!!.toString()
                        val sourceLanguageLocaleTag = it[2]!!.toString()
                        val targetLanguageLocaleTag = it[3]!!.toString()
                        val isChecked = it[4] as Boolean

                        // The stored target tag and star state are shown, and the hit is logged
                        // with isUseDB true and source "store".
                        postTranslate(
                            sourceText,
                            targetLanguageLocaleTag,
                            translation,
                            isChecked
                        )
                        logSuccessTranslate(
                            originLanguage = sourceText,
                            detectLanguage = sourceLanguageLocaleTag,
                            targetLanguage = targetLanguageLocaleTag,
                            packageName = packageName,
                            isUseDB = true,
                            translateSource = "store"
                        )
                    } else {
                        translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(it: Throwable) {
                    translate(sourceText, targetLanguageTag, packageName, needGrammarCheck)
                }
            })
    }

    /**
     * Network path through translateForOverlayText. A non-empty translation is posted with the
     * star unchecked and logged with detectLang defaulting to "AUTO" and source to "unknown". An
     * empty translation or a failure only hides the progress bar, and a failure is logged with its
     * error message or "unknown".
     */
    private fun translate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        needGrammarCheck: Boolean
    ) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(
            textView = tvTranslation,
            sourceText = sourceText,
            targetLanguageTag = targetLanguageTag,
            success = { combinedTrans ->
                val translation = combinedTrans.trans?.result?.translation
                if (!TextUtils.isEmpty(translation)) {
                    postTranslate(sourceText, targetLanguageTag, translation!!, false)
                    // A non-empty translation came from result, so result is non-null here.
                    val sourceLanguage = combinedTrans.trans?.result!!.detectLang ?: "AUTO"
                    val translateSource =
                        combinedTrans.trans?.result?.source ?: "unknown"
                    logSuccessTranslate(
                        originLanguage = sourceText,
                        detectLanguage = sourceLanguage,
                        targetLanguage = targetLanguageTag,
                        packageName = packageName,
                        translateSource = translateSource
                    )
                } else {
                    hideProgressBar(contentView)
                }
            },
            fail = { combinedTrans ->
                val errorMessage = combinedTrans.trans?.result?.errorMessage ?: "unknown"
                logFailTranslate(
                    originLanguage = sourceText,
                    targetLanguage = targetLanguageTag,
                    packageName = packageName,
                    errorMessage = errorMessage
                )
                hideProgressBar(contentView)
            },
            needGrammarCheck = needGrammarCheck
        )
    }

    private fun showProgressBar(contentView: View) {
        bindingFirst.loadingProgressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View) {
        bindingFirst.loadingProgressBar.visibility = View.GONE
    }

    private fun preTranslate() {
        bindingFirst.llMenu.visibility = View.GONE
        bindingFirst.tvTranslation.setText("")
        bindingFirst.tvContent.setText("")
        showProgressBar(contentView)
    }

    /**
     * Shared end of both node paths. Voice is shown or hidden by locale support of the target tag.
     * Copy is revealed only for a non-empty translation and is not hidden otherwise, so it can
     * keep an earlier tag. The star reflects the stored or fresh state.
     */
    private fun postTranslate(
        sourceText: String,
        targetLanguageTag: String,
        translation: String?,
        isStar: Boolean,
    ) {
        bindingFirst.tvContent.setText(sourceText)

        val locale = Locale.forLanguageTag(targetLanguageTag)
        val state = textSpeech.isLanguageAvailable(locale)
        if (state) {
            bindingFirst.btnVoice.visibility = View.VISIBLE
        } else {
            bindingFirst.btnVoice.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(translation)) {
            bindingFirst.btnCopy.setTag(R.id.id_translation_view_trans_result, translation)
            bindingFirst.btnCopy.visibility = View.VISIBLE
        }
        bindingFirst.btnStar.visibility = View.VISIBLE
        bindingFirst.btnStar.isChecked = isStar
        bindingFirst.tvTranslation.setText(translation)
        bindingFirst.tvTranslation.setTextColorResource(R.color.color_floating_translation)
        bindingFirst.tvTranslation.setTag(R.id.id_translation_view_trans_result, translation)
        bindingFirst.tvTranslation.movementMethod = SmoothMovement(context)
        hideProgressBar(contentView)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_setting_language -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                tvTranslation.text.toString()
            }
            R.id.btn_copy -> {
                // Copy only becomes visible after a translation string is stored in this tag. The
                // toast is shown before the clipboard broadcast and the ACTION_CLICK_COPY notice.
                val tag = v.getTag(R.id.id_translation_view_trans_result) as String
                val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
                intent.putExtra("label", "floating")
                intent.putExtra("text", tag)
                Toast.makeText(
                    context.applicationContext,
                    R.string.text_copy_success,
                    Toast.LENGTH_SHORT
                ).show()
                localBroadcastManager.sendBroadcast(intent)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))

            }
            // Toggles speech: a second tap while speaking stops it. With no stored target tag
            // nothing is spoken, yet ACTION_CLICK_PLAY is still sent.
            R.id.btn_voice -> {
                val tvTranslation = bindingFirst.tvTranslation
                val targetLanguageTag = context.readOverlayTextLanguageTag()
                if (targetLanguageTag != null) {
                    if (!textSpeech.isSpeaking) {
                        val targetLanguage = targetLanguageTag.let { Locale.forLanguageTag(it) }
                        val result = textSpeech.speak(tvTranslation.text.toString(), targetLanguage)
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
                // A CheckBox toggles before its click listener runs, so this is the new state,
                // written with the trimmed source and translation texts.
                val isChecked = (v as Checkable).isChecked
                val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val originLanguage = tvContent.text.toString().trim()
                val translation = tvTranslation.text.toString().trim()
                updateTranslateHistory(originLanguage, translation, isChecked)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_FAVOR))
            }
            R.id.btn_shared -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val sourceText = tvTranslation.text.toString()

                // Shares the translation text, then removes the panel 400 ms later through the
                // view's message queue.
                pendingShare(v.context, sourceText)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                v.postDelayed(::removeContentView, 400)
            }
        }
    }

    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {

    }

    /**
     * Acts only once the tips bubble is gone; while it is visible, the root's own click listener
     * handles the tap. Raw screen coordinates are checked against the card's screen bounds.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        //to hide the translation panel if touch point is out the panel.
        if (bindingFirst.bubble.visibility == View.GONE) {
            if (!isTouchPointInView(bindingFirst.card, e.rawX.toInt(), e.rawY.toInt())) {
                if (bindingFirst.root.isAttachedToWindow) removeContentView()
            }
        }
        return true
    }

    /**
     * Scrolls and flings are reported as consumed but change nothing.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    /**
     * A long press inside the card flips the menu and the source text, each by its own current
     * visibility.
     */
    override fun onLongPress(e: MotionEvent) {
        if (isTouchPointInView(bindingFirst.card, e.rawX.toInt(), e.rawY.toInt())) {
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

    /**
     * Bounds are inclusive on all sides and use measured size. Example: a card at (0, 200)
     * measuring 1080 × 400 covers y 200..600, so a tap at y 650 is outside.
     */
    private fun isTouchPointInView(view: View, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        return y in top..bottom && x in left..right
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return true
    }
}
