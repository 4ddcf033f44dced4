/*
 * Draws one translucent translation overlay over each qualifying text node of the screen being
 * read by the accessibility service. startMultiOverlay subscribes this object to the event bus and
 * asks AccessService to gather nodes, and stopMultiOverlay unsubscribes it. Each node-set message
 * first tears down the previous overlays and recycles the previous nodes, then adds new windows
 * and starts a translation for each one. The views list, nodeSet and nodeRectMap are filled and
 * cleared together, and packageName holds the package of the most recently built node.
 */
package com.cylerex.inner.overlay.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.data.readFirstLanguageTag
import com.cylerex.inner.overlay.data.readSecondLanguageTag
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.service.nodeText
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.tools.setTextColorResource
import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.view.overlay.BaseOverlayView

import io.reactivex.functions.Consumer

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MultiOverlayView(val context: Context) {

    /**
     * Overlays that are currently added, so that removeOverlayViews and the back handler can
     * detach them from the window manager later.
     */
    private val views by lazy(ViewListProvider)
    /**
     * The set whose overlays are on screen; its nodes are recycled on the next removal, so it must
     * be replaced only after removeOverlayViews runs.
     */
    private var nodeSet: LinkedHashSet<AccessibilityNodeInfo>? = null
    /**
     * Maps node text to its screen bounds; nodes with the same text overwrite one another and keep
     * the last rect.
     */
    private val nodeRectMap = HashMap<String, Rect>()
    private val limitHeight by lazy {
        // getDimension returns pixels as a float, so the 16dp threshold scales with screen
        // density.
        context.resources.getDimension(R.dimen.dp16)
    }
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }
    private var shouldLogEvent = false
    private var packageName: String? = null

    /**
     * Registration must happen before the service starts so that the first node-set message is not
     * missed.
     */
    fun startMultiOverlay() {
        shouldLogEvent = true
        RxRelay.registerByEventBus(this)
        AccessService.startServiceForStartMultiNodes(context)
    }

    fun stopMultiOverlay() {
        shouldLogEvent = false
        RxRelay.unregisterByEventBus(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: Message) {
        when (message.what) {
            RxRelay.EVENT_NODE_INFO_MULTI -> {
                // Node sets that arrive outside the highlight state are ignored, which leaves any
                // existing overlays in place.
                if (FloatingStateMachine.currentState() !is FloatingStateMachine.FloatingState.HighLightState) return

                @Suppress("UNCHECKED_CAST")
                val set = message.obj as? LinkedHashSet<AccessibilityNodeInfo> ?: return
                Log.d("cjslog", "node set size:${set.size}")
                // Removal runs before nodeSet is reassigned, so it recycles the old set and not
                // the incoming one.
                removeOverlayViews()
                addOverlayViews(set)
                nodeSet = set

                if (shouldLogEvent) {
                    shouldLogEvent = false
                }
            }
        }
    }

    private fun addOverlayViews(set: LinkedHashSet<AccessibilityNodeInfo>) {
        // The index counts every node in the set, including ones skipped for size or type. With 60
        // nodes, indices 50 to 59 are skipped even if some earlier nodes made no overlay.
        set.forEachIndexed { i, nodeInfo ->
            if (i >= MAX_SUM) {
                return@forEachIndexed
            }
            val rectInScreen = Rect()
            nodeInfo.getBoundsInScreen(rectInScreen)
            // Nodes shorter than about 16dp are skipped. On a 3x density screen the limit is 48px,
            // so a 40px-high label gets no overlay.
            if (rectInScreen.height() < limitHeight) {
                return@forEachIndexed
            }
            // Editable fields are skipped, but they still use up an index toward MAX_SUM.
            if (nodeInfo.className != EditText::class.java.name) {
                views.add(createOverlayView(nodeInfo, rectInScreen))
            }
        }
    }

    /**
     * Each removeView is wrapped separately, so a view that is already detached does not stop the
     * rest from being removed.
     */
    private fun removeOverlayViews() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        views.forEach {
            try {
                wm.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        nodeSet?.map { it.recycle() }
        nodeSet?.clear()
        views.clear()
        nodeRectMap.clear()
    }

    /**
     * Synchronized on this instance, so calls from several threads build overlays one at a time.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Synchronized
    private fun createOverlayView(nodeInfo: AccessibilityNodeInfo,
                                  rectInScreen: Rect): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.gt_layout_content_view_simple, null)
        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
        val content = nodeInfo.nodeText()
        // Overwritten for each node, so the broadcasts use whichever node was processed last.
        packageName = nodeInfo.packageName?.toString()
        val sourceText = content.toString().trim()
        // Empty text still produces an overlay window, but no translation is requested and no
        // start broadcast is sent.
        if (!TextUtils.isEmpty(content)) {
            trans(tvTranslation, sourceText, contentView, needGrammarCheck = false)
        }
        nodeRectMap[content.toString()] = rectInScreen
        val params = overlayParams()
        // The window is placed exactly over the node. This works because overlayParams sets the
        // gravity to the top-left corner and allows layout in screen coordinates.
        params.x = rectInScreen.left
        params.y = rectInScreen.top
        params.width = rectInScreen.width()
        params.height = rectInScreen.height()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A freshly inflated view has no parent, so this normally passes; a failure from addView
        // is logged and the view is still returned and tracked.
        if (contentView.parent == null && !contentView.isAttachedToWindow) {
            try {
                wm.addView(contentView, params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        (contentView as BaseOverlayView).setOnBackClickListener = {
            run {
                var removed = false
                views.forEach {
                    try {
                        if (it.isAttachedToWindow) {
                            wm.removeView(it)
                            removed = true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                removed
            }
        }
        contentView.setTag(R.id.id_content_view_node_info, nodeInfo)
        // A touch outside the overlay removes all overlay views
        contentView.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> {
                    this@MultiOverlayView.removeOverlayViews()
                    return@setOnTouchListener true
                }
            }
            return@setOnTouchListener false
        }
        return contentView
    }

    /**
     * x, y, width and height are reset to zero even when a params object is passed in, so the
     * caller must set them afterwards.
     */
    private fun overlayParams(layoutParams: WindowManager.LayoutParams? = null): WindowManager.LayoutParams {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val flags = (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        val params = layoutParams ?: WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)
        params.x = 0
        params.y = 0
        params.width = 0
        params.height = 0
        params.gravity = Gravity.START or Gravity.TOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the overlay may extend into a display cutout, so node
            // coordinates near the top edge are not shifted.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // This replaces the TRANSLUCENT format given to the constructor.
        params.format = PixelFormat.RGBA_8888
        return params
    }

    private fun showProgressBar(contentView: View?) {
        // The safe calls make this do nothing for a null view or a layout without the progress
        // bar.
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.VISIBLE
    }

    private fun hideProgressBar(contentView: View?) {
        contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    private fun trans(tvTranslation: TextView,
                      sourceText: String,
                      contentView: View,
                      needGrammarCheck: Boolean) {
        // If no target language is stored it defaults to English; if no source tag is stored it
        // falls back to the device locale's language.
        val targetLanguageLocaleTag = context.readSecondLanguageTag() ?: "en"
        val sourceLanguageTag = context.readFirstLanguageTag() ?: Locale.getDefault().language
        //log
        logStartTranslate(targetLanguageLocaleTag, packageName.orEmpty(), sourceText)
        // Both callbacks hide the progress bar first, so it is hidden whether the request
        // succeeds, returns an error code or throws.
        val onNext = Consumer<Trans> {
            hideProgressBar(contentView)
            // Only a result code of 0 counts as success. A null result also lands in the
            // error branch.
            when (it.result?.code) {
                Trans.SUCCESS -> {
                    tvTranslation.text = it.result?.translation
                    //log
                    val packageNameSafe = packageName.orEmpty()
                    logSuccessTranslate(targetLanguageLocaleTag, packageNameSafe, it.result?.source ?: "unknown")
                }
                else -> {
                    tvTranslation.setText(R.string.text_translating_error)
                    tvTranslation.setTextColorResource(R.color.color_floating_failure)
                    //log
                    val message = it.result?.errorMessage ?: "failure"
                    logFailTranslate(message)
                }
            }
        }
        // Failure is shown in the same way as an error code, but a broadcast goes out only if the
        // throwable has a message.
        val onError = Consumer<Throwable> { throwable ->
            tvTranslation.setText(R.string.text_translating_error)
            tvTranslation.setTextColorResource(R.color.color_floating_failure)
            throwable?.printStackTrace()
            hideProgressBar(contentView)
            //log
            throwable?.message?.let {
                logFailTranslate(it)
            }
        }
        // The two callbacks are passed to translateAllNodesInScope together with the target tag
        // and the text view to update.
        translateAllNodesInScope(tvTranslation, sourceText,
                targetLanguageLocaleTag, onNext, onError)
    }

    private fun logStartTranslate(targetLanguageLocaleTag: String,
                                  packageName: String,
                                  sourceText: String) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_START")
        intent.putExtra("text", sourceText)
        intent.putExtra("from", "whole")
        intent.putExtra("target_language", targetLanguageLocaleTag)
        intent.putExtra("package_name", packageName)
        // Only the start broadcast is sent from a coroutine, so it may arrive after the caller has
        // returned. The success and failure broadcasts are sent directly on the calling thread.
        GlobalScope.launch {
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    private fun logSuccessTranslate(targetLanguageTag: String,
                                    packageName: String,
                                    source: String) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_SUCCESS")
        intent.putExtra("target_language", targetLanguageTag)
        intent.putExtra("package_name", packageName)
        intent.putExtra("translate_source", source)
        localBroadcastManager.sendBroadcast(intent)
    }

    private fun logFailTranslate(message: String) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_ERROR")
        intent.putExtra("error", message)
        localBroadcastManager.sendBroadcast(intent)
    }

    companion object {
        /**
         * The limit applies to the position in the node set, not to how many overlays are actually
         * created.
         */
        const val MAX_SUM = 50
    }
}
