/*
 * Shows a full-screen translation overlay for on-screen accessibility nodes handed in by a caller.
 * start() wraps the node set in a Binder inside a Bundle extra and launches the activity, and
 * onCreate unwraps it, closing at once when nothing usable arrives. addOverlayViews keeps nodes
 * that pass count, height, class and text checks, broadcasts a start event, and runs
 * translateNodes in a lifecycle-bound coroutine. Outcomes are reported as local broadcasts through
 * the internal log methods, and a touch outside the overlay finishes the activity.
 */
package com.cylerex.overlay.view

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Binder
import android.os.Bundle
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayEditTextLanguageTag
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.databinding.MultiOverlayLayoutBinding
import com.cylerex.overlay.service.nodeText
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MultiOverlayActivity : AppCompatActivity() {

    companion object {
        const val NODE_INFOS = "node_infos"
        fun start(context: Context, data: MultiData) {
            Intent(context, MultiOverlayActivity::class.java).apply {
                val b = Bundle()
                b.putBinder(NODE_INFOS, data)
                putExtra(NODE_INFOS, b)
                // Needed because the caller's context may not be an Activity, for example a
                // service.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also {
                context.startActivity(it)
            }
        }
    }

    override fun finish() {
        super.finish()
        // Zero animation ids here and in onCreate make the overlay appear and vanish without
        // transitions.
        overridePendingTransition(0, 0)
    }

    /**
     * Subclassing Binder lets non-parcelable node objects travel by reference through putBinder,
     * so the cast in onCreate recovers this object only when the starter runs in the same process.
     */
    data class MultiData(var nodeInfo: LinkedHashSet<AccessibilityNodeInfo>) : Binder()

    private var nodeSet: LinkedHashSet<AccessibilityNodeInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        // The safe cast yields null when the extra is missing or is some other Binder, which leads
        // to the early finish below.
        nodeSet = (intent.getBundleExtra(NODE_INFOS)?.getBinder(NODE_INFOS) as? MultiData)?.nodeInfo
        if (nodeSet.isNullOrEmpty()) {
            finish()
            return
        }
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        initView()
        // Non-null here because the null and empty cases returned above.
        addOverlayViews(nodeSet!!)
    }

    private fun initView() {
        binding = MultiOverlayLayoutBinding.inflate(layoutInflater).apply {
            root.setTouchOutSideListener(object : MultiLocateView.OnTouchOutsideListener {
                override fun touchOutside() {
                    finish()
                }
            })
        }
        setContentView(binding.root)
    }

    /**
     * Assigned in initView, so reading it before onCreate reaches that call throws.
     */
    private lateinit var binding: MultiOverlayLayoutBinding
    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(
            this
        )
    }

    data class NodeInfo(
        var nodeInfo: AccessibilityNodeInfo,
        var rectInScreen: Rect,
        var transResponse: String? = null
    ) {
        /**
         * Equality looks only at the node and ignores the screen rect and any translation result.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is NodeInfo) return false
            return other.nodeInfo == nodeInfo
        }
    }

    /** 用于展示resultText控件的高度阈值 */
    private val limitHeight by lazy {
        // getDimension returns pixels, so at density 2.0 this is 32px and a node 30px tall is
        // skipped.
        resources.getDimension(R.dimen.dp16)
    }

    private fun addOverlayViews(set: LinkedHashSet<AccessibilityNodeInfo>) {
        // 筛选有效的nodeInfo，并用list对象集合封装 NodeInfo
        val nodeInfoList = mutableListOf<NodeInfo>()
        set.forEachIndexed(body@{ index, nodeInfo ->

            if (index >= 50) return@body
            // 排除高度太小的控件
            val rectInScreen = Rect().apply { nodeInfo.getBoundsInScreen(this) }
            if (rectInScreen.height() < limitHeight) return@body

            // True only for nodes that are not EditText and whose text is non-empty.
            val filter =
                nodeInfo.className != EditText::class.java.name && TextUtils.isEmpty(
                    nodeText(nodeInfo)
                )
                    .not()
            if (!filter) return@body
            nodeInfoList.add(NodeInfo(nodeInfo, rectInScreen, null))
        })
        // 调用整句翻译
        val targetLang = readOverlayEditTextLanguageTag(this) ?: "en"// 默认英文翻译

        // Texts stay in the same order as nodeInfoList.
        val toTrans = nodeInfoList.map { nodeText(it.nodeInfo).toString().trim() }
        val sourceLang = readOverlayTextLanguageTag(this) ?: Locale.getDefault().language // 识别语言
        // The texts are sent as one comma-joined string.
        logStartTranslate(targetLang, packageName ?: "", toTrans.joinToString(","))
        // lifecycleScope cancels the translation if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            translateNodes(
                nodeInfoList, this@MultiOverlayActivity, sourceLang, targetLang
            )
        }
    }

    private fun logStartTranslate(
        targetLanguageLocaleTag: String, packageName: String, sourceText: String
    ) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_START").apply {
            putExtra("text", sourceText)
            putExtra("from", "whole")
            putExtra("target_language", targetLanguageLocaleTag)
            putExtra("package_name", packageName)
        }
        // Not tied to the activity lifecycle, so the start broadcast is still sent after the
        // activity finishes.
        GlobalScope.launch {
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    /**
     * Internal so code elsewhere in the module, such as the translation routine, can report
     * results.
     */
    internal fun logSuccessTranslate(targetLanguageTag: String, packageName: String, source: String) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_SUCCESS").apply {
            putExtra("target_language", targetLanguageTag)
            putExtra("package_name", packageName)
            putExtra("translate_source", source)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    internal fun logFailTranslate(message: String?) {
        val intent = Intent("ACTION_MULTI_TRANSLATE_ERROR").apply {
            putExtra("error", message)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Created lazily on first access through the application-scoped AndroidViewModel factory.
     */
    private val multiOverlayViewModel: MultiOverlayViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }

}
