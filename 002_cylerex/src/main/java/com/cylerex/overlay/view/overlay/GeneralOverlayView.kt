/*
 * Shows a floating window over other apps with an accessibility node's text and its translation,
 * placed above or below that node. addContentView attaches the window hidden, and
 * updateContentView fills it for one node, shows a progress bar and hands the trimmed text to
 * dealNodeInfo. dealNodeInfo tries stored history first and falls back to translate(). Both paths
 * end in postTranslate, which reveals the menu, or in hideProgressBar. The shown node is kept as a
 * tag on contentView, and async results are applied only while that tag still matches, so late
 * answers for an older node are dropped.
 */
package com.cylerex.overlay.view.overlay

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
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.service.nodeText
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.functions.Consumer

import java.util.Locale

import org.jetbrains.anko.setTextColorResource

class GeneralOverlayView @JvmOverloads constructor(context: Context) :
    OverlayImpl(context),
    View.OnClickListener {

    /**
     * Each action is sent through localBroadcastManager after the matching menu click, so
     * receivers elsewhere can react to copy, play, favor and share.
     */
    companion object {
        const val ACTION_CLICK_COPY = "ACTION_CLICK_COPY"
        const val ACTION_CLICK_PLAY = "ACTION_CLICK_PLAY"
        const val ACTION_CLICK_FAVOR = "ACTION_CLICK_FAVOR"
        const val ACTION_CLICK_SHARE = "ACTION_CLICK_SHARE"
    }

    /**
     * Attaches the window at the given position but with visibility GONE, so it exists before any
     * node is shown. If it is already attached, only its layout is updated. Window manager
     * exceptions are printed and swallowed.
     */
    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        // The safe cast yields null when the current params are not window params, and
        // overlayParams receives that value unchanged.
        val layoutParam = contentView.layoutParams as? WindowManager.LayoutParams
        val params = overlayParams(layoutParam)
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
     * Fills the overlay for one node. It sets the node text and starts translation when the
     * trimmed text is not empty. It then moves the window to the y from contentViewY. If the same
     * node is already visible, it returns early, so repeated events for one node do not restart
     * translation.
     */
    override fun updateContentView(nodeInfo: AccessibilityNodeInfo) {

        // The window may have been detached by removeContentView, so it is reattached before its
        // params are changed below.
        if (!contentView.isAttachedToWindow) {
            val layoutParam = contentView.layoutParams as? WindowManager.LayoutParams
            val params = overlayParams(layoutParam)
            try {
                windowManager.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // 判断是否当前已显示
        val tempNode = contentView.getTag(R.id.id_content_view_node_info)
        if (tempNode == nodeInfo && contentView.visibility == View.VISIBLE) {
            return
        }
        // Written before translation starts: dealNodeInfo snapshots this tag and compares it again
        // when results arrive.
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        // A plain cast, unlike the safe casts above. It relies on the view holding window params
        // by this point.
        val contentParams =
            contentView.layoutParams as WindowManager.LayoutParams // 需要更新的 ContentView 的参数
        contentParams.width = WindowManager.LayoutParams.MATCH_PARENT
        contentParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        contentParams.gravity = Gravity.TOP or Gravity.START
        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val nodeText = nodeText(nodeInfo)
        tvContent.text = nodeText
        val tempText = nodeText.toString().trim()
        if (!TextUtils.isEmpty(tempText)) {
            val packageName = nodeInfo.packageName?.toString() ?: ""
            // With no stored target language the method returns here, so the y position and the
            // layout update below are skipped for this node.
            val targetLanguageTag = readOverlayTextLanguageTag(context) ?: return
            // Clears the previous result and shows the progress bar before the asynchronous lookup
            // begins.
            preTranslate()
            dealNodeInfo(tempText, targetLanguageTag, packageName)
        }
        contentParams.y = contentViewY(nodeInfo)
        try {
            windowManager.updateViewLayout(contentView, contentParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Detaches at once, stops any speech, then lets the base class finish. When the view is
     * already detached, the removal step is skipped and the rest still runs.
     */
    override fun removeContentView() {
        if (contentView.isAttachedToWindow) {
            try {
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        textSpeech.stopSpeak()
        super.removeContentView()
    }

    /**
     * Inflates the layout with no parent. It routes the back key and outside touches to
     * removeContentView, and sends all five buttons to onClick.
     */
    override fun createContentView(): View {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = layoutInflater.inflate(R.layout.layout_content_view, null)
        (contentView as? BaseOverlayView)?.setOnBackClickListener = object : BaseOverlayView.BackClickListener {
            override fun onBackClickListener(): Boolean {
                removeContentView()
                return true
            }
        }
        // ACTION_OUTSIDE is delivered for touches outside the window when the window's flags
        // request it. Returning false leaves every event unconsumed, so the buttons still get
        // their clicks.
        contentView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_OUTSIDE -> removeContentView()
                }
                return false
            }
        })
        val btnCopy = contentView.findViewById<View>(R.id.btn_copy)
        val btnVoice = contentView.findViewById<View>(R.id.btn_voice)
        val btnStar = contentView.findViewById<View>(R.id.btn_star)
        val btnShare = contentView.findViewById<View>(R.id.btn_shared)
        val btnSettingLanguage = contentView.findViewById<View>(R.id.btn_setting_language)
        btnCopy.setOnClickListener(this)
        btnVoice.setOnClickListener(this)
        btnStar.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnSettingLanguage.setOnClickListener(this)
        return contentView
    }


    /**
     * Reused by contentViewY, so no new Rect is allocated for each node.
     */
    private val rectInScreen = Rect()

    /**
     * Places the window above the node with a margin, or below it when that y would be zero or
     * less. Example with a 90 px margin: node top 400 and content height 200 give 400 - 290 = 110.
     * With node top 200 the result is -90, so y becomes 200 + 50 (node height) + 90 = 340.
     */
    private fun contentViewY(nodeInfo: AccessibilityNodeInfo): Int {
        // Measuring with UNSPECIFIED gives the height the content needs with its new text, before
        // any layout pass has run.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // 根据坐标获取内容显示的位置
        nodeInfo.getBoundsInScreen(rectInScreen)
        val rectViewY = rectInScreen.top
        val rectViewHeight = rectInScreen.height()
        val contentViewHeight = contentView.measuredHeight
        // 留出上下边距
        val magicMargin = context.resources.getDimension(R.dimen.dp30).toInt()
        val top = contentViewHeight + magicMargin
        val bottom = rectViewHeight + magicMargin
        var y = rectViewY - top // 放到上面
        if (y <= 0) {
            y = rectViewY + bottom // 上面没地方,放到下面
        }
        return y
    }

    private fun dealNodeInfo(sourceText: String, targetLanguageTag: String, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        logStartTranslate(
            sourceText = sourceText,
            targetLanguageTag = targetLanguageTag,
            packageName = packageName
        )
        // Stored history is tried first; the error path falls back to a live translation, so an
        // empty history must arrive as an error for translate() to run. Both apply only while the
        // node looked up is still the one shown.
        val nodeInfo = contentView.getTag(R.id.id_content_view_node_info)
        // bindToLifecycle ties the subscription to tvTranslation, so it is disposed when that view
        // detaches.
        readTranslateHistory(sourceText, targetLanguageTag)
            .bindToLifecycle(tvTranslation)
            .subscribe(Consumer { history: Array<Any> ->
                if (history.size == 5 && history[4] is Boolean && contentView.getTag(R.id.id_content_view_node_info) == nodeInfo) {
                    val oldText = history[0]
                    val translation = history[1]
                    val sourceLanguageTag = history[2]
                    val tLanguageTag = history[3]
                    val isStar = history[4] as Boolean
                    // The stored target tag, not the requested one, chooses the speech locale
                    // checked in postTranslate.
                    postTranslate(tLanguageTag.toString(), translation.toString(), isStar)
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguageTag = sourceLanguageTag.toString(),
                        targetLanguageTag = tLanguageTag.toString(),
                        packageName = packageName,
                        isHistory = true,
                        source = "store"
                    )
                }
            }, Consumer {
                // 没有翻译记录时进行翻译
                if (contentView.getTag(R.id.id_content_view_node_info) == nodeInfo) translate(sourceText, targetLanguageTag, packageName)
            })
    }

    /**
     * Runs a live translation bound to tvTranslation. A non-empty result is shown unstarred and
     * logged with its detected language, or AUTO if none, and its source. An empty result or an
     * error only hides the progress bar, so the menu stays hidden.
     */
    private fun translate(sourceText: String, targetLanguageTag: String, packageName: String) {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        translateForOverlayText(tvTranslation, sourceText, targetLanguageTag,
            onSuccess = { trans ->
                val translation = trans.result?.translation
                if (!TextUtils.isEmpty(translation)) {
                    postTranslate(targetLanguageTag, translation!!, false)
                    // The !! holds because a non-empty translation means result was not null.
                    val sourceLanguageTag = trans.result!!.detectLang ?: "AUTO"
                    val source = trans.result?.source ?: "unknown"
                    logSuccessTranslate(
                        sourceText = sourceText,
                        sourceLanguageTag = sourceLanguageTag,
                        targetLanguageTag = targetLanguageTag,
                        packageName = packageName,
                        source = source
                    )
                } else {
                    hideProgressBar(contentView)
                }
            },
            onError = { trans ->
                val errorMessage = trans.result?.errorMessage ?: "unknown"
                logFailTranslate(
                    sourceText = sourceText,
                    targetLanguageTag = targetLanguageTag,
                    packageName = packageName,
                    errorMessage = errorMessage
                )
                hideProgressBar(contentView)
            }
        )
    }


    /**
     * Takes a nullable view and does nothing when the view or its progress bar is missing;
     * hideProgressBar below works the same way.
     */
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

    /**
     * Hides the menu and clears the old translation, so text from a previous node is not shown
     * while the new one loads.
     */
    private fun preTranslate() {
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val llMenu = contentView.findViewById<View>(R.id.ll_menu)
        llMenu.visibility = View.GONE
        tvTranslation.text = ""
        // 显示进度条
        showProgressBar(contentView)
    }

    /**
     * Reveals the menu with a translation. The voice button is made visible only when speech
     * supports the target locale, and copy only for non-empty text. Star is always shown and set
     * to the given state.
     */
    private fun postTranslate(targetLanguageTag: String, translation: String, isStar: Boolean) {
        val btnVoice = contentView.findViewById<View>(R.id.btn_voice)
        val btnCopy = contentView.findViewById<View>(R.id.btn_copy)
        val btnStar = contentView.findViewById<CheckBox>(R.id.btn_star)
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val llMenu = contentView.findViewById<View>(R.id.ll_menu)
        llMenu.visibility = View.VISIBLE
        val locale = Locale.forLanguageTag(targetLanguageTag)
        if (textSpeech.isLanguageAvailable(locale)) {
            btnVoice.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(translation)) {
            // onClick reads this tag on the copy button to get the text to copy.
            btnCopy.setTag(R.id.id_translation_view_trans_result, translation)
            btnCopy.visibility = View.VISIBLE
        }
        btnStar.visibility = View.VISIBLE
        btnStar.isChecked = isStar
        tvTranslation.text = translation
        tvTranslation.setTextColorResource(R.color.color_floating_translation)
        // The shown text is also kept as a tag on the text view, under the same id used on the
        // copy button.
        tvTranslation.setTag(R.id.id_translation_view_trans_result, tvTranslation.text)
        hideProgressBar(contentView) // 翻译结果显示隐藏进度条
    }

    /**
     * Every branch except the language button ends by broadcasting its ACTION_CLICK_* constant.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btn_copy -> {
                val translationResult =
                    v.getTag(R.id.id_translation_view_trans_result) as String
                val intent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
                    .putExtra("label", "floating")
                    .putExtra("text", translationResult)
                Toast.makeText(
                    context.applicationContext, R.string.text_copy_success, Toast.LENGTH_SHORT
                ).show()
                localBroadcastManager.sendBroadcast(intent)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_COPY))
            }

            R.id.btn_voice -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                // 语音类型应该是“翻译目标语”
                val language = readOverlayTextLanguageTag(context)
                if (language != null) {
                    if (!textSpeech.isSpeaking()) {
                        val speakText = tvTranslation.text
                        val locale = Locale.forLanguageTag(language)
                        val success = textSpeech.speak(speakText, locale)
                        // speak returns false when playback cannot start, and that case is
                        // reported with a toast.
                        if (!success) {
                            Toast.makeText(
                                context.applicationContext,
                                R.string.playback_error, Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // cancel speaking by repeat clicking
                        textSpeech.stopSpeak()
                    }
                }
                // Sent whether the click started speech, stopped it, or did nothing because no
                // language was stored.
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_PLAY))
            }

            R.id.btn_star -> {
                // A CheckBox has already toggled when onClick runs, so isChecked is the new star
                // state.
                val isStar = (v as Checkable).isChecked
                val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val sourceText = tvContent.text.toString().trim()
                val translation = tvTranslation.text.toString().trim()
                // The entry is addressed by the trimmed node text and translation as currently
                // shown.
                updateTranslateHistory(sourceText, translation, isStar)
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_FAVOR))
            }

            R.id.btn_setting_language -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val text = tvTranslation.text.toString()

            }

            R.id.btn_shared -> {
                val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                val sourceText = tvTranslation.text.toString()
                // Shares the translation text shown in tv_content's companion view, not the node's
                // own text.
                pendingShare(v.context, sourceText)
                // The broadcast goes out first. Removal is posted 400 ms later on the button's own
                // message queue.
                localBroadcastManager.sendBroadcast(Intent(ACTION_CLICK_SHARE))
                // 延迟移除浮窗
                v.postDelayed({ removeContentView() }, 400)

            }
        }
    }
}
