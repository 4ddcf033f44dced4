/*
 * Shows a progress overlay over an editable field, translates the field's text into the device
 * language and writes the result back into the field through an accessibility set-text action. A
 * node update first trims the field text and checks a stored record. If the text equals a
 * translation written earlier, the stored original is written back at once. Otherwise a coroutine
 * switches to the main thread and starts a translation. Success sets the text, records the
 * original/translation pair, removes the overlay and signals the optional handler. Failure shows a
 * status message, and a delayed runnable later removes it along with the overlay.
 */
package com.cylerex.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.cylerex.overlay.R
import com.cylerex.overlay.data.readEditNodeInfo
import com.cylerex.overlay.data.writeEditNodeInfo
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.tools.isNetworkConnected
import com.cylerex.overlay.tools.setTextColorResource
import com.cylerex.overlay.translate.translateForEditText

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The optional handler receives message 300 after a successful translation and 400 after a failed
 * one; with no handler, nothing is sent.
 */
class EditTextOverlayView(context: Context, private val handler: Handler? = null) :
    OverlayImpl(context) {

    companion object {
        const val TAG = "EditTextOverlayView"
    }

    /**
     * Created anew in addContentView(x, y), then cancelled and set to null in removeContentView.
     */
    private var mainScope: CoroutineScope? = null
    /**
     * Removes the whole overlay, not just the status line; keeping a single instance lets
     * preTranslate cancel a pending removal with removeCallbacks.
     */
    private val hideStatusRunnable = Runnable { removeContentView() }

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        val theme = ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
        val inflater = LayoutInflater.from(theme)

        val contentView: View = inflater.inflate(R.layout.layout_content_edit, null)
        // A touch outside the overlay window dismisses it; returning false leaves every event
        // unconsumed.
        contentView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> {
                    removeContentView()
                }
            }
            false
        }
        return contentView
    }

    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        params.x = x
        params.y = y
        // The view is attached hidden here; showContentView makes it visible only when a
        // translation starts and the field bounds are known.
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
        //初始化协程作用域
        mainScope = MainScope()
    }

    /**
     * Attaches the view only when it is detached and has no parent, so repeated calls before a
     * translation never add it twice.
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
     * Reused by each showContentView call to receive the node bounds, instead of allocating a new
     * Rect.
     */
    private val rectInScreen = Rect()

    /**
     * Places and sizes the overlay exactly over the node's on-screen bounds, e.g. left 40, top
     * 300, right 1040, bottom 420 give x 40, y 300, width 1000 and height 120.
     */
    private fun showContentView(nodeInfo: AccessibilityNodeInfo) {
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        addContentView(params)
        nodeInfo.getBoundsInScreen(rectInScreen)
        params.x = rectInScreen.left
        params.y = rectInScreen.top
        val width = rectInScreen.width()
        val height = rectInScreen.height()
        params.width = width
        params.height = height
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
     * Clears and hides the status text before detaching, so the next showing starts without a
     * stale message, then cancels the coroutine scope.
     */
    override fun removeContentView() {
        // Only an attached view is removed from the window manager; the super call and the scope
        // cancellation run either way.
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
        super.removeContentView()
        mainScope?.cancel()
        mainScope = null
    }

    private fun editTextNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        // After trimming, text made only of whitespace becomes empty and is ignored by the check
        // below.
        val sourceText = nodeInfo.nodeText().toString().trim()

        //packageName 为null时，返回的是空字符串""
        val packageName = nodeInfo.packageName?.toString() ?: ""
        if (TextUtils.isEmpty(sourceText)) return
        // A non-null result means the field holds a translation written earlier, so its original
        // is restored directly without a request; null starts a fresh translation.
        val targetText = restoreEditInfo(sourceText, nodeInfo)
        if (targetText == null) {
            dealNodeInfo(sourceText, packageName, nodeInfo)
        } else {
            executorAction(nodeInfo, targetText)
        }
    }


    /**
     * 通过当前节点，查询是否有记录保存，
     * 并且 目标语言文本==当前要执行的文本
     */
    private fun restoreEditInfo(text: String, nodeInfo: AccessibilityNodeInfo): String? {
        // The record is read as a JSON array of original then translation, e.g. stored ["hola",
        // "hello"] with field text "hello" returns "hola", while "hallo" returns null.
        try {
            val arrayString = readEditNodeInfo(context, nodeInfo) ?: return null
            val jsonArray = Json.decodeFromString<JsonArray>(arrayString)
            // An array of any other size, a translation that differs from the text, or a parse
            // failure caught below all yield null.
            if (jsonArray.size == 2) {
                val source = jsonArray[0].jsonPrimitive.content
                val target = jsonArray[1].jsonPrimitive.content
                if (target == text) {
                    return source
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Stores the pair so a later update showing the translation can be reverted by
     * restoreEditInfo; with equal texts, a record would only make restoreEditInfo write back
     * identical text.
     */
    private fun storeEditInfo(sourceText: String, targetText: String, nodeInfo: AccessibilityNodeInfo) {
        //原文和译文相同，不需要记录
        if (sourceText == targetText) return
        writeEditNodeInfo(context, sourceText, targetText, nodeInfo)
    }

    /**
     * Replaces the field's whole content via ACTION_SET_TEXT, passing the text in the arguments
     * bundle under the set-text key.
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
        }
    }

    private fun showProgressBar(contentView: View?) {
        val bar = contentView?.findViewById<ProgressBar?>(R.id.loading_progress_bar)
        bar?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        val bar = contentView?.findViewById<ProgressBar?>(R.id.loading_progress_bar)
        bar?.visibility = View.GONE
    }

    /**
     * 调用前 主线程运行
     *
     * @return true 可以继续调用翻译接口
     */
    private fun preTranslate(nodeInfo: AccessibilityNodeInfo): Boolean {
        // Shows the overlay over the field and cancels any delayed hide left by an earlier
        // failure, so the new progress display is not removed mid-translation; the method returns
        // true in every case.
        showContentView(nodeInfo)
        val tvStatus = contentView?.findViewById<TextView?>(R.id.tv_status)
        tvStatus?.removeCallbacks(hideStatusRunnable)
        showProgressBar(contentView)
        return true
    }

    private fun successTranslate(
        sourceText: String,
        translation: String,
        targetLanguageTag: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        // The field text is set before the pair is stored, and the overlay is removed before
        // message 300 goes to the handler.
        executorAction(nodeInfo, translation)
        storeEditInfo(sourceText, translation, nodeInfo)
        hideProgressBar(contentView)
        removeContentView()
        handler?.sendEmptyMessage(300)
    }

    /**
     * Unlike success, the overlay stays up with a status message; hideStatus removes it after 1200
     * ms unless a new translation cancels that first.
     */
    private fun failureTranslate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String, errorMessage: String
    ) {
        val tvStatus = contentView.findViewById<TextView>(R.id.tv_status)
        // Connected: gray translation-error text. Offline: red network-error text whose click
        // opens the wireless settings.
        if (context.isNetworkConnected()) {
            tvStatus.setText(R.string.text_translating_error)
            tvStatus.setTextColorResource(R.color.color_floating_failure_gray)
        } else {
            tvStatus.setTextColorResource(R.color.color_floating_failure_red)
            tvStatus.setOnClickListener {
                val wirelessIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                wirelessIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                it.context.startActivity(wirelessIntent)
            }
            tvStatus.setText(R.string.network_error)
        }
        tvStatus.visibility = View.VISIBLE
        logFailTranslate(
            "ACTION_EDIT_TEXT_TRANSLATE_ERROR",
            sourceText,
            targetLanguageTag,
            packageName,
            errorMessage
        )
        hideStatus(tvStatus)
        hideProgressBar(contentView)
        handler?.sendEmptyMessage(400)
    }

    private fun dealNodeInfo(
        sourceText: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ): Job {
        // Launched on the IO dispatcher, but all work switches to Main, since translate touches
        // the overlay views through preTranslate.
        return GlobalScope.launch(Dispatchers.IO) {
            val sourceLanguage: String? = null
            // The target is the device default locale as a BCP 47 tag, e.g. en-US; the source
            // language is left null.
            val targetLanguage = Locale.getDefault().toLanguageTag()
            // 翻译前需要操作界面，切回主线程
            withContext(Dispatchers.Main) {
                runDealNodeInfo(sourceText, sourceLanguage, targetLanguage, packageName, nodeInfo)
            }
        }
    }

    internal fun translate(
        sourceText: String,
        sourceLanguage: String? = null,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        if (!preTranslate(nodeInfo)) return
        // Each callback builds a lambda and invokes it immediately with the trailing (), so its
        // body runs at once inside the callback.
        translateForEditText(
            sourceText,
            sourceLanguage,
            targetLanguageTag,
            onSuccess = { trans ->
                {
                    // A null result gives a null code and lands in the else branch with message
                    // "unknown"; code 0 without a translation also counts as a failure.
                    when (trans.result?.code) {
                        0 -> {
                            val translation = trans.result?.translation
                            if (translation != null) {
                                val detectedLanguage =
                                    if (trans.result != null) trans.result!!.detectLang ?: "AUTO" else "AUTO"
                                val source = trans.result?.source ?: "unknown"
                                logSuccessTranslate(
                                    "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS",
                                    sourceText,
                                    detectedLanguage,
                                    targetLanguageTag,
                                    packageName,
                                    source = source
                                )
                                insertTranslateHistory(sourceText, translation, targetLanguageTag)
                                successTranslate(sourceText, translation, targetLanguageTag, nodeInfo)
                            } else {
                                val errorMsg = "SUCCESS but translation==null"
                                failureTranslate(
                                    sourceText,
                                    targetLanguageTag,
                                    packageName,
                                    errorMsg
                                )
                            }
                        }
                        else -> {
                            val errorMsg = trans.result?.errorMessage ?: "unknown"
                            failureTranslate(
                                sourceText,
                                targetLanguageTag,
                                packageName,
                                errorMsg
                            )
                        }
                    }
                }()
            },
            onError = { error ->
                {
                    // A request error reports its exception message, or "unknown" when the
                    // exception has none.
                    val errorMsg = error.message ?: "unknown"
                    failureTranslate(
                        sourceText,
                        targetLanguageTag,
                        packageName,
                        errorMsg
                    )
                }()
            }
        )
    }

    private fun hideStatus(tvStatus: TextView?) {
        // The delayed removal is posted on the status view; a new translation cancels it. It fires
        // even if the overlay was already removed, and removeContentView tolerates that.
        tvStatus?.postDelayed(hideStatusRunnable, 1200L)
    }

}
