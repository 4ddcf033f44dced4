/*
 * Runs as an accessibility service that reads the node tree of the active window and collects the
 * nodes that carry visible text or a description, stopping at about a hundred. Other components
 * start it with one of the companion's actions. onStartCommand dispatches each action to a handler
 * on a background coroutine, which walks the tree through findNodes and nodeCate and then hands
 * the result to the main thread. The walked root is cached and reused by later scans until
 * handleActionStopMultiNode recycles and clears it. The lifecycle callbacks keep the running flag,
 * the local broadcasts and AccessibilityServiceState in step.
 */
package com.cylerex.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.text.TextUtils
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.data.updateAccessibilityServiceSetupCount
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.tools.canDrawOverlays
import com.cylerex.overlay.view.FloatingManager
import com.zaz.translate.log.log
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccessService : AccessibilityService(), Runnable {

    companion object {

        const val TAG = "AccessService"

        /**
         * Sent through LocalBroadcastManager, so only receivers registered with that manager in
         * this process receive it.
         */
        const val BROADCAST_ACTION_SERVICE_CONNECTED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"

        /**
         * Broadcast action: unBind accessibility service.
         */
        private const val BROADCAST_ACTION_UN_BIND =
            "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"

        /**
         * Broadcast action: reBind accessibility service.
         */
        private const val BROADCAST_ACTION_RE_BIND =
            "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"

        /**
         * Broadcast action: destroyed accessibility service.
         */
        const val BROADCAST_ACTION_DESTROY =
            "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"

        /**
         * Broadcast action: the package of the active window changed.
         */
        const val BROADCAST_ACTION_PACKAGE_CHANGED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"

        /**
         * Extra key on BROADCAST_ACTION_PACKAGE_CHANGED; rootNodeInfo() puts the new package name
         * under it as a CharSequence.
         */
        const val EXTRA_PACKAGE_NAME = "extra_package_name"

        /**
         * The {@link AccessService} is running.
         * Can be used to determine whether the accessibilityService is running.
         */
        var isAccessibilityServiceRun = false

        /**
         * These actions reach onStartCommand through the companion's start helpers, which match
         * them there by exact string.
         */
        private const val ACTION_POINT =
            "com.cylerex.overlay.core.AccessService#ACTION_POINT"

        /**
         * Read with a default of -1, so a missing coordinate and a real -1 are treated alike and
         * the lookup is skipped.
         */
        private const val EXTRA_POINT_X = "point_x"

        private const val EXTRA_POINT_Y = "point_y"

        /**
         * Intent Action: open multi-node-scan.
         */
        private const val ACTION_NODES_START =
            "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"

        /**
         * Intent Action: stop multi-node-scan.
         */
        private const val ACTION_NODES_STOP =
            "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"

        /**
         * Intent Action: visible node frame.
         */
        private const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"

        private const val MILLIS_DELAY = 1000L

        /**
         * Package name of the last seen active window.
         */
        var currentPackageName: CharSequence? = null
            /**
             * Only rootNodeInfo() writes this, right after broadcasting the change; it stays null
             * until a scanned root reports a package name.
             */
            private set

        /**
         * Broadcast action: open the floating view.
         */
        private const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"

        /**
         * Broadcast action: turn off the floating view.
         */
        private const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"

        /**
         * call @[AccessService#ACTION_POINT]
         */
        fun startServiceForPoint(context: Context, x: Int, y: Int) {
            // Each helper builds an explicit intent for this service with one action and starts
            // it; onStartCommand then runs the matching handler off the main thread.
            Intent(context, AccessService::class.java).apply {
                action = ACTION_POINT
                putExtra(EXTRA_POINT_X, x)
                putExtra(EXTRA_POINT_Y, y)
            }.run {
                context.startService(this)
            }
        }

        /**
         * call @[AccessService#ACTION_NODES_START]
         */
        fun startServiceForStartMultiNodes(context: Context) {
            Intent(context, AccessService::class.java).apply {
                action = ACTION_NODES_START
            }.run {
                context.startService(this)
            }
        }

        /**
         * call @[AccessService#ACTION_NODES_STOP]
         */
        fun startServiceForStopMultiNodes(context: Context) {
            Intent(context, AccessService::class.java).apply {
                action = ACTION_NODES_STOP
            }.run {
                context.startService(this)
            }
        }

        /**
         * call @[AccessService#ACTION_DOWN]
         */
        fun startServiceForDown(context: Context) {
            Intent(context, AccessService::class.java).apply {
                action = ACTION_DOWN
            }.run {
                context.startService(this)
            }
        }
    }

    /**
     * Shared by every bounds query in findNodeByPoint; each call fills it and reads it
     * immediately, so its contents only hold right after getBoundsInScreen.
     */
    private val pointNodeBound = Rect()
    /**
     * Last action seen by onStartCommand, or null when the intent was null.
     */
    private var currentAction: String? = null
    private var multiDisposable: Disposable? = null
    private var isAccessibilityEvent = false
    /**
     * Root of the last scan, set by findNodes; rootNodeInfo() returns it in preference to
     * rootInActiveWindow until handleActionStopMultiNode recycles it and sets it to null.
     */
    private var rootNodeInfo: AccessibilityNodeInfo? = null
    private var lastPackageName: CharSequence? = null
    /**
     * Keys from nodeKey for the previous node set, compared with the next set in shouldRefresh.
     */
    private val nodeRectSet by lazy { HashSet<String>() }
    private var currentWindowId: Int? = null
    /**
     * Main-thread scope that all handler coroutines start from; the handlers switch to IO, Default
     * or Main as needed.
     */
    private val mainScope: CoroutineScope by lazy {
        MainScope()
    }
    // 监听无障碍事件
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Each event is handed to a coroutine on Dispatchers.IO, so the callback returns without
        // waiting for the handling.
        mainScope.launch(Dispatchers.IO) {
            handleAccessibilityEvent(event, this@AccessService)
        }
    }

    /**
     * Created on first use, once the service has an application context; every broadcast in this
     * class goes through it.
     */
    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    override fun onInterrupt() {

    }

    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * currentAction is set synchronously, before the coroutine runs, so it reflects the newest
     * intent even while an earlier handler is still working.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        currentAction = intent?.action
        mainScope.launch(Dispatchers.IO) {
            // A null intent is ignored, and so is any action not listed below.
            intent ?: return@launch
            when (intent.action) {
                ACTION_POINT -> handleActionPoint(intent)
                ACTION_NODES_START -> handleActionStartSingleMultiNode()
                ACTION_NODES_STOP -> handleActionStopMultiNode()
                ACTION_DOWN -> handleActionDown()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        //sent broadcast
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        //update setup count
        AccessibilityServiceState.accessibilityServiceSetupCount =
            updateAccessibilityServiceSetupCount(this)
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    /**
     * Returning true makes the system call onRebind when a client binds again, and onRebind
     * restores the flags cleared here.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    override fun run() {
    }

    suspend fun handleActionPoint(intent: Intent) {
        // For an intent that carries only x=120, pointY is -1 and no search runs; a missing
        // active-window root also skips it.
        val pointX = intent.getIntExtra(EXTRA_POINT_X, -1)
        val pointY = intent.getIntExtra(EXTRA_POINT_Y, -1)
        var nodeInfo = rootInActiveWindow
        if (pointX != -1 && pointY != -1 && nodeInfo != null) {
            findNodeByPoint(nodeInfo, pointX, pointY, arrayListOf())
        }
    }

    suspend fun handleActionStartSingleMultiNode() {
        // Stopping first drops the cached root, so rootNodeInfo() below reads rootInActiveWindow
        // fresh instead of reusing the previous tree.
        handleActionStopMultiNode()
        withContext(Dispatchers.IO) {
            rootNodeInfo()?.run {
                val nodes = LinkedHashSet<AccessibilityNodeInfo>()
                // A failure during the walk is printed and swallowed, and the nodes collected
                // before it are still shown.
                try {
                    findNodes(this, nodes)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                withContext(Dispatchers.Main) {
                    showMultiNodes(nodes)
                }
            }
        }
    }

    fun handleActionStopMultiNode() {
        // Only a live subscription is disposed; a null or already disposed one is left alone.
        multiDisposable?.takeIf {
            !it.isDisposed
        }?.dispose()
        // After recycling, the field is set to null so that rootNodeInfo() falls back to the
        // active window.
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        nodeRectSet.clear()
        lastPackageName = null
    }

    suspend fun handleActionDown() {
        // Unlike the start handler, this does not stop first, so it walks the cached root from the
        // last scan when there is one.
        val nodes = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.Default) {
            try {
                val nodeInfo = rootNodeInfo()
                // findNodes also replaces the cached root with the node it is given.
                findNodes(nodeInfo, nodes)
            } catch (e: Throwable) {
                e.printStackTrace()
                nodes
            }
        }
        // Runs on the main thread after the walk, with whatever nodes were found even if the walk
        // threw.
        withContext(Dispatchers.Main) {
            showNodes(nodes)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isAccessibilityServiceRun = false
        //sent broadcast
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
    }

    /**
     * Walks the tree depth first, adding visible nodes with usable text to nodeSet; the children
     * are visited whether or not the node itself was added.
     */
    private fun nodeCate(nodeInfo: AccessibilityNodeInfo, nodeSet: LinkedHashSet<AccessibilityNodeInfo>) {
        val childCount = nodeInfo.childCount
        val text = nodeInfo.text?.toString()?.trim()
        val contentDescription = nodeInfo.contentDescription?.trim()
        val className = nodeInfo.className
        val packageName = nodeInfo.packageName
        val isVisibleToUser = nodeInfo.isVisibleToUser
        val isContentInvalid = nodeInfo.isContentInvalid
        val viewIdResourceName = nodeInfo.viewIdResourceName
        // Visibility is checked per node, so an invisible node is not added but its children are
        // still walked.
        if (isVisibleToUser) {
            when {
                // Branch order matters: image, web, seek, progress and video nodes match first and
                // land in empty branches, so they are never added even when they carry text or a
                // description.
                className == ImageView::class.java.name -> {

                }
                className == ImageButton::class.java.name -> {

                }
                className == WebView::class.java.name -> {

                }
                className == SeekBar::class.java.name -> {

                }
                className == ProgressBar::class.java.name -> {

                }
                className == VideoView::class.java.name -> {

                }
                //标记父控件
                className == ViewGroup::class.java.name -> {
                    // A plain ViewGroup counts only through a valid content description; its own
                    // text is not considered.
                    if (!TextUtils.isEmpty(contentDescription) && !isContentInvalid) {
                        nodeSet.add(nodeInfo)
                    }
                }
                //文本控件
                !TextUtils.isEmpty(text) && (childCount == 0 || className == TextView::class.java.name) -> {
                    // Reached for text that is non-blank after trimming, on a leaf or a TextView;
                    // a parent of another class that has children and text falls through to the
                    // description check.
                    nodeSet.add(nodeInfo)
                }
                //描述文本不为空并且没有失效
                !TextUtils.isEmpty(contentDescription) && !isContentInvalid -> {
                    // On API 24 and later, a described node also needs a drawing order above zero;
                    // earlier versions lack drawingOrder, so the description alone is enough.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (nodeInfo.drawingOrder > 0) {
                            nodeSet.add(nodeInfo)
                        }
                    } else {
                        nodeSet.add(nodeInfo)
                    }
                }
            }
        }
        // Every visited node is logged, whether or not it was added.
        log(
            "nodeInfo#className=$className\t" +
                    "text=$text\t" +
                    "packageName=$packageName\t" +
                    "contentDescription=$contentDescription\t" +
                    "isVisibleToUser=$isVisibleToUser\t" +
                    "isContentInvalid=$isContentInvalid\t" +
                    "viewIdResourceName=$viewIdResourceName\t" +
                    "childCount=$childCount\t" +
                    "drawingOrder=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0}"
        )
        for (index in 0 until childCount) {
            // Null children are skipped.
            val childNodeInfo = nodeInfo.getChild(index) ?: continue
            //节点数量超过100时停止遍历
            if (nodeSet.size > 100) {
                // The check runs before each child, not after each add, so at 100 nodes it still
                // passes and the next child may add itself to make 101; every loop then returns at
                // its next check, so the set ends with at most 101 nodes.
                return
            }
            nodeCate(childNodeInfo, nodeSet)
        }
    }

    /**
     * 根据坐标找到最底层的node
     *
     */
    private fun findNodeByPoint(
        nodeInfo: AccessibilityNodeInfo,
        x: Int,
        y: Int,
        nodeInfoList: ArrayList<AccessibilityNodeInfo>
    ) {
        // Children are searched before this node is tested, so the first list element is a deepest
        // node whose bounds contain the point, and the root, if it matches, comes last.
        val childCount = nodeInfo.childCount
        val id = nodeInfo.viewIdResourceName
        for (index in 0 until childCount) {
            val childNodeInfo = nodeInfo.getChild(index)
            childNodeInfo?.let {
                // Every non-null child is searched, so deeper matches are added before their
                // parent.
                findNodeByPoint(it, x, y, nodeInfoList)
            }
        }
        nodeInfo.getBoundsInScreen(pointNodeBound)
        // Rect.contains includes the left and top edges but excludes the right and bottom, so with
        // bounds (0,0,100,50) the point (100,10) does not match.
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(nodeInfo)
        }
    }


    private fun findNodes(
        rootNodeInfo: AccessibilityNodeInfo?, nodesContainer: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        // Besides collecting nodes, this replaces the cached root and lastPackageName, so the next
        // rootNodeInfo() returns this same tree; a null root clears both and returns the container
        // unchanged.
        this.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName
        rootNodeInfo?.let {
            // The walk starts from a copy obtained from the root, not from the cached node itself.
            AccessibilityNodeInfo.obtain(it).run {
                nodeCate(this, nodesContainer)
            }
        }
        return nodesContainer
    }

    /**
     * 获取顶层视图控件
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        // Prefers the cached root and asks for the active window's root only when nothing is
        // cached.
        val rootInActiveWindow = rootNodeInfo ?: rootInActiveWindow
        rootInActiveWindow?.packageName?.let {
            //通知包名
            if (it != currentPackageName) {
                // Broadcasts only when the package differs from the last one sent, so scanning one
                // app twice broadcasts once; a null package name sends nothing and leaves
                // currentPackageName unchanged.
                localBroadcastManager.sendBroadcast(
                    Intent(AccessService.BROADCAST_ACTION_PACKAGE_CHANGED).putExtra(
                        AccessService.EXTRA_PACKAGE_NAME, it
                    )
                )
                currentPackageName = it
            }
        }
        return rootInActiveWindow
    }

    private fun visibleFloating() {
        // sendBroadcast returns false when no receiver is registered; only then does this turn to
        // the state machine, and only if overlays may be drawn.
        if (!localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_OPEN))) {
            if (canDrawOverlays(this@AccessService) === false) return
            FloatingStateMachine.sendMessage(110)
        }
    }

    private fun invisibleFloating() {
        // Falls back the same way as visibleFloating, but without the overlay check.
        if (!localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_CLOSE))) {
            FloatingStateMachine.sendMessage(170)
        }
    }

    /**
     * True only when the manager reports the view as visible and the state machine is not in
     * InvisibleState.
     */
    private fun floatingVisible() =
        FloatingManager.isFloatingVisible(this) && FloatingStateMachine.currentState() != FloatingStateMachine.FloatingState.InvisibleState


    private fun log(message: String) = log(tag = TAG, message = message)

    /**
     * Counts the nodes whose key was in the previous snapshot, then replaces the snapshot with the
     * current keys. It returns true when the set is empty or fewer than half the keys were known:
     * with snapshot {A,B,C} and nodes A, B, D, E the ratio is 2 / 4 = 0.5, so the result is false,
     * while with only A known it is 1 / 4 and true.
     */
    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val originalLen = nodeSet.size
        //阈值
        val value = 0.5F
        val tempSet = HashSet<String>()
        val reduce = nodeSet.fold(0F) { acc, nodeInfo ->
            val nodeBound = Rect()
            nodeInfo.getBoundsInScreen(nodeBound)
            val key = nodeKey(nodeInfo, nodeBound)
            (if (nodeRectSet.contains(key)) acc + 1 else acc).also { tempSet.add(key) }
        }
        // The snapshot is replaced before the empty check, so an empty set also clears it and the
        // next call compares against nothing.
        nodeRectSet.clear()
        nodeRectSet.addAll(tempSet)
        tempSet.clear()
        if (originalLen == 0) {
            return true
        }
        // The divisor is the number of distinct keys, while reduce counts every node, so nodes
        // that share a key each add to reduce; a non-empty set always yields at least one key, so
        // this never divides by zero.
        val finalValue = reduce / nodeRectSet.size
        if (finalValue < value) {
            return true
        }
        return false
    }
}

/**
 * Two nodes share a key when their class name, package and all four screen edges match; text is
 * not part of the key, so a label whose text changes in place keeps its key.
 */
fun nodeKey(nodeInfo: AccessibilityNodeInfo, nodeBound: Rect): String =
    "${nodeInfo.className}#[${nodeInfo.packageName}]#{${nodeBound.left}-${nodeBound.top}-${nodeBound.right}-${nodeBound.bottom}}"
