/*
 * Places an overlay over an editable accessibility node and replaces that node's text with its
 * translation. updateContentView reads the node's trimmed text. If a stored source/translation
 * pair shows the text is an earlier translation, it writes the stored source back. Otherwise it
 * launches translation work on an IO coroutine. translate covers the node's screen bounds with the
 * content view and shows a progress bar. On success it sets the node text, stores the pair,
 * removes the overlay and signals the handler. On failure it shows a status message and removes
 * the overlay 1200 ms later. mainScope exists only between addContentView and removeContentView.
 */
package com.cylerex.inner.overlay.view.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.data.readEditNodeInfo
import com.cylerex.inner.overlay.data.writeEditNodeInfo
import com.cylerex.inner.overlay.service.nodeText
import com.cylerex.inner.overlay.tools.isNetworkConnected
import com.cylerex.inner.overlay.tools.setTextColorResource
import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.translate.translateForEditText
import com.cylerex.inner.overlay.view.FloatingContainer
import io.reactivex.functions.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The optional handler receives WHAT_TRANSLATE_SUCCESS or WHAT_TRANSLATE_FAILURE messages; when it
 * is null, no one is notified.
 */
class EditTextOverlayView(context: Context, private val handler: Handler? = null) :
    OverlayImpl(context) {

    companion object {
        const val TAG = "EditTextOverlayView"
    }

    /**
     * This Rect is reused for every bounds query and holds valid values only right after
     * showContentView fills it.
     */
    private val rectInScreen = Rect()

    private var mainScope: CoroutineScope? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        // The theme wrapper lets the inflated layout resolve Material Components attributes.
        val ctx: Context =
            ContextThemeWrapper(context, com.cylerex.translate.language.R.style.Theme_MaterialComponents_Light)
        val inflater = LayoutInflater.from(ctx)
        val view = inflater.inflate(R.layout.gt_layout_content_edit, null)
        // An outside touch dismisses the overlay; returning false leaves every event unconsumed.
        view.setOnTouchListener { v: View?, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                removeContentView()
            }
            false
        }
        return view
    }

    override fun addContentView(x: Int, y: Int) {
        super.addContentView(x, y)
        val params = overlayParams(contentView.layoutParams as? WindowManager.LayoutParams)
        params.x = x
        params.y = y
        // The view is added hidden and becomes visible only in showContentView, once a translation
        // starts.
        contentView.visibility = View.GONE
        try {
            // A view already in the window is updated rather than added again, because
            // WindowManager rejects adding the same view twice.
            if (!contentView.isAttachedToWindow && contentView.parent == null) {
                windowManager.addView(contentView, params)
            } else {
                windowManager.updateViewLayout(contentView, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mainScope = MainScope()
    }

    /**
     * This overload only adds the view and never updates it; showContentView applies the final
     * layout afterwards.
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
        // The overlay takes the node's exact screen bounds: bounds (100,400)-(700,520) give x=100,
        // y=400, width 600 and height 120.
        nodeInfo.getBoundsInScreen(rectInScreen)
        params.x = rectInScreen.left
        params.y = rectInScreen.top
        params.width = rectInScreen.width()
        params.height = rectInScreen.height()
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        try {
            windowManager.updateViewLayout(contentView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun removeContentView() {
        // The status text is cleared before removal, so the next showing does not carry a stale
        // error.
        if (contentView.isAttachedToWindow) {
            try {
                val tvStatus: TextView? = contentView.findViewById(R.id.tv_status)
                if (tvStatus != null) {
                    tvStatus.visibility = View.GONE
                }
                if (tvStatus != null) {
                    tvStatus.setText("")
                }
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The parent cleanup and the scope cancel run even when the view was never attached.
        super.removeContentView()
        mainScope?.cancel()
        mainScope = null
    }

    private fun editTextNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        val text: CharSequence = nodeInfo.nodeText()
        // Text is trimmed, so a node holding only whitespace triggers nothing.
        val sourceText: String = text.toString().trim()
        val packageName = nodeInfo.packageName?.toString() ?: ""
        if (!TextUtils.isEmpty(sourceText)) {
            // A non-null result means the node currently shows a stored translation, so the
            // original is restored instead of being translated again.
            val targetText: String? = restoreEditInfo(sourceText, nodeInfo)
            if (targetText == null) {
                dealNodeInfo(sourceText, packageName, nodeInfo)
            } else {
                executorAction(nodeInfo, targetText)
            }
        }
    }

    /**
     * The stored value is a JSON array [source, target], and the source is returned only for
     * exactly two elements whose target equals the text. For example, stored ["hello","hola"] with
     * text "hola" returns "hello". A missing entry, a parse error or any other size gives null.
     */
    private fun restoreEditInfo(text: String, nodeInfo: AccessibilityNodeInfo): String? {
        try {
            val jsonArrayStr: String = context.readEditNodeInfo(nodeInfo) ?: return null
            val jsonArray = Json.decodeFromString<JsonArray>(jsonArrayStr)
            if (jsonArray.size == 2) {
                val sourceText: String = jsonArray[0].jsonPrimitive.content
                val targetText: String = jsonArray[1].jsonPrimitive.content
                if (targetText == text) {
                    return sourceText
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun storeEditInfo(sourceText: String, targetText: String, nodeInfo: AccessibilityNodeInfo) {
        // If an identical pair were stored, restoreEditInfo would match it and rewrite the same
        // text, so that node would never be translated again.
        if (sourceText == targetText) {
            return
        }
        context.writeEditNodeInfo(sourceText, targetText, nodeInfo)
    }

    private fun executorAction(nodeInfo: AccessibilityNodeInfo, text: String) {
        try {
            val argument = Bundle()
            // ACTION_SET_TEXT replaces the whole field content; the boolean from performAction and
            // any exception are both ignored.
            argument.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
            nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, argument)
        } catch (_: Exception) {
        }
    }

    private fun showProgressBar(contentView: View?) {
        val progressBar: ProgressBar? = contentView?.findViewById(R.id.loading_progress_bar)
        if (progressBar != null) {
            progressBar.visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar(contentView: View?) {
        val progressBar: ProgressBar? = contentView?.findViewById(R.id.loading_progress_bar)
        if (progressBar != null) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Shows the overlay over the node and then its progress bar; this code always returns true.
     */
    private fun preTranslate(nodeInfo: AccessibilityNodeInfo): Boolean {
        showContentView(nodeInfo)
        val tvStatus = contentView.findViewById<TextView?>(R.id.tv_status)
        showProgressBar(contentView)
        return true
    }

    private fun successTranslate(
        sourceText: String,
        translation: String,
        targetLanguageTag: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        // The text is set before the pair is stored, so a later update seeing the translated text
        // restores the source. Then the overlay is removed and the handler notified.
        executorAction(nodeInfo, translation)
        storeEditInfo(sourceText, translation, nodeInfo)
        hideProgressBar(contentView)
        removeContentView()
        handler?.sendEmptyMessage(FloatingContainer.WHAT_TRANSLATE_SUCCESS)
    }

    private fun failureTranslate(
        sourceText: String,
        targetLanguageTag: String,
        packageName: String,
        errorMessage: String
    ) {
        val tvStatus = contentView.findViewById<TextView>(R.id.tv_status)
        // When connected, the message is a gray generic error. When offline, it is a red network
        // error, and tapping it opens wireless settings.
        if (context.isNetworkConnected()) {
            tvStatus.setText(R.string.text_translating_error)
            tvStatus.setTextColorResource(R.color.color_floating_failure_gray)
        } else {
            tvStatus.setTextColorResource(R.color.color_floating_failure_red)
            tvStatus.setOnClickListener {
                val wirelessIntent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                // NEW_TASK is required to start an activity from a context that is not an
                // Activity.
                wirelessIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tvStatus.context.startActivity(wirelessIntent)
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
        // Removal is delayed, so the failure message stays visible briefly before the overlay
        // closes.
        hideStatus(tvStatus)
        hideProgressBar(contentView)
        handler?.sendEmptyMessage(FloatingContainer.WHAT_TRANSLATE_FAILURE)
    }

    /**
     * The job runs on Dispatchers.IO in GlobalScope, not in mainScope, so removeContentView does
     * not cancel it.
     */
    private fun dealNodeInfo(
        sourceText: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ): Job =
        GlobalScope.launch(
            Dispatchers.IO,
            block = { dealNodeInfoTranslation(sourceText, packageName, nodeInfo) }
        )

    /**
     * sourceLanguage may be null and is passed through unchanged. Results arrive through the two
     * Consumer callbacks instead of a return value.
     */
    internal fun translate(
        sourceText: String,
        sourceLanguage: String? = null,
        targetLanguageTag: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        if (!preTranslate(nodeInfo)) {
            return
        }
        val onSuccess = Consumer<Trans> { trans: Trans ->
            if (trans.result?.code != null && trans.result?.code == Trans.SUCCESS) {
                if (trans.result?.translation != null) {
                    // A missing detected language is logged as "AUTO", and a missing source as
                    // "unknown".
                    val detectedSourceLanguage = trans.result?.detectLang ?: "AUTO"
                    val source = trans.result?.source ?: "unknown"
                    logSuccessTranslate(
                        "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS",
                        sourceText,
                        detectedSourceLanguage,
                        targetLanguageTag,
                        packageName,
                        source = source
                    )

                    // The history entry is written before the node text changes.
                    insertTranslateHistory(sourceText, trans.result?.translation!!, targetLanguageTag)

                    successTranslate(
                        sourceText,
                        trans.result?.translation!!,
                        targetLanguageTag,
                        nodeInfo
                    )
                } else {
                    val errorMessage = "SUCCESS but translation==null"
                    failureTranslate(sourceText, targetLanguageTag, packageName, errorMessage)
                }
            } else {
                // A non-success result without an error message is reported as "unknown".
                val errorMessage = trans.result?.errorMessage ?: "unknown"
                failureTranslate(sourceText, targetLanguageTag, packageName, errorMessage)
            }
        }
        // Thrown errors follow the same failure path as unsuccessful results, using the
        // throwable's message.
        val onError = Consumer<Throwable> { throwable: Throwable ->
            val errorMessage = throwable.message
                ?: "unknown"
            failureTranslate(sourceText, targetLanguageTag, packageName, errorMessage)
        }
        translateForEditText(sourceText, sourceLanguage, targetLanguageTag, onSuccess, onError)
    }

    private fun hideStatus(tvStatus: TextView?) {
        if (tvStatus != null) {
            // The removal runs on the view's thread 1200 ms later; a null status view means the
            // overlay is not removed here.
            tvStatus.postDelayed({ removeContentView() }, 1200)
        }
    }

}
