/*
 * Accessibility service that, when started with an action, walks the active window's node tree,
 * collects visible nodes that carry text, and hands them on either to showMultiActivity or as a
 * relay message. onStartCommand launches the matching handler on the main-scope coroutine.
 * Handlers get the root from rootNodeInfo(), which prefers the cached rootNodeInfo over
 * rootInActiveWindow and broadcasts package changes. findNodes then caches that root, and
 * recursionNodeCate filters nodes into an insertion-ordered set. Stopping clears the cached root,
 * the key set and lastPackageName, and every accessibility event also drops the cached root, so
 * the next capture reads the live window.
 */
package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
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
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.data.updateAccessibilityServiceSetupCount
import com.cylerex.inner.overlay.translate.showMultiActivity

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a string identity from the node's counts, texts, class, package, flags, id and the given
 * screen rect. shouldRefresh compares these keys across captures, and without a rect the key ends
 * in "null".
 */
fun AccessibilityNodeInfo.nodeKey(rectInScreen: Rect? = null): String {
    return StringBuilder().append(childCount).append(text).append(contentDescription)
        .append(className).append(packageName).append(isVisibleToUser)
        .append(isContentInvalid).append(viewIdResourceName)
        .append(rectInScreen)
        .toString()
}

/**
 * Returns the text, falls back to contentDescription when the text is null or empty, and returns
 * an empty string when both are null, so the result is never null.
 */
fun AccessibilityNodeInfo.nodeText(): CharSequence {
    var currentText = text ?: ""
    if (TextUtils.isEmpty(currentText)) {
        currentText = contentDescription ?: ""
    }
    return currentText
}

@Keep
@RequiresApi(Build.VERSION_CODES.DONUT)
open class AccessService : AccessibilityService(), Runnable {

    /**
     * Set to true by handleWindowChange after each accessibility event.
     */
    var isAccessibilityEvent = false
    /**
     * Used by rootNodeInfo() in place of rootInActiveWindow while non-null. findNodes sets it,
     * handleActionStopMultiNode recycles it and sets it to null, and handleWindowChange sets it to
     * null on every event.
     */
    var rootNodeInfo: AccessibilityNodeInfo? = null //当前刷新的nodeInfo 界面对应的根节点
    /**
     * Disposed in handleActionStopMultiNode only when it is non-null and not already disposed.
     */
    private var multiDisposable: Disposable? = null
    private val pointNodeBound = Rect() //用于查找对应位置的node
    /**
     * Holds the nodeKey strings of the previous capture. shouldRefresh replaces its whole contents
     * on each call, and handleActionStopMultiNode empties it.
     */
    private val nodeRectSet: HashSet<String> by lazy {
        AccessServiceNodeRectSet() //用于判断界面是否有变化的set
    }
    private var currentAction: String? = null //当前的启动action
    /**
     * Window id of the last event. handleWindowChange compares against it to detect a window
     * switch.
     */
    var currentWindowId: Int? = null
    private var lastPackageName: CharSequence? = null

    private val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    /**
     * Handlers are launched here with Dispatchers.IO, so node walking leaves the main thread while
     * the scope stays tied to the main dispatcher.
     */
    private val mainScope: CoroutineScope by lazy {
        //主线程的协程scope
        AccessServiceMainScope()
    }

    fun log(msg: String) {
        Log.i("SkyCar", msg)
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")
    }


    /**
     * Returns the superclass result at once, and the handler finishes later in the coroutine. A
     * null intent or an unknown action matches no branch and does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        currentAction = intent?.action
        Log.i(TAG, "onStartCommand:flags = $flags, startId = $startId, action = $currentAction")
        mainScope.launch(Dispatchers.IO) {
            // 按启动action分发处理
            when (intent?.action) {
                ACTION_POINT -> intent?.let { handleActionPoint(it) }
                ACTION_NODES_START -> handleActionStartSingleMultiNode()
                ACTION_NODES_STOP -> handleActionStopMultiNode()
                ACTION_DOWN -> handleActionDown()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Reads the coordinates with -1 as the missing value and searches only when both are present
     * and the active window has a root.
     */
    private suspend fun handleActionPoint(intent: Intent) {
        val pointX = intent.getIntExtra(EXTRA_POINT_X, -1)
        val pointY = intent.getIntExtra(EXTRA_POINT_Y, -1)
        val source = rootInActiveWindow
        if (pointX != -1 && pointY != -1 && null != source) {
            val nodeInfoSet = ArrayList<AccessibilityNodeInfo>()
            findNodeByPoint(source, pointX, pointY, nodeInfoSet)
        }
    }

    /**
     * Stops the previous capture first, which nulls the cached root, so rootNodeInfo() then reads
     * rootInActiveWindow. The method shows the loading view on Main, collects nodes and passes
     * them to showMultiActivity. It does nothing when there is no root.
     */
    suspend fun handleActionStartSingleMultiNode() {

        //需要首先停止旧的捕获
        handleActionStopMultiNode()
        var nodes = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.IO) {
            rootNodeInfo()?.let {
                withContext(Dispatchers.Main) {
                    showLoadingFromApplication()
                }

                try {
                    // findNodes returns the same container, so after an exception the nodes
                    // gathered before the throw are still passed on below.
                    nodes = findNodes(it, nodes)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    log("findNodes exception:" + throwable.message)
                }
                log("handleActionStartSingleMultiNode:nodes:" + nodes.size)
                this@AccessService.showMultiActivity(nodes)
            }
        }
    }


    /**
     * After this runs, rootNodeInfo() falls back to the live active window until findNodes caches
     * a new root.
     */
    fun handleActionStopMultiNode() {
        if (multiDisposable != null && multiDisposable?.isDisposed == false) {
            multiDisposable?.dispose()
        }
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        log("handleActionStopMultiNode, this.rootNodeInfo = null")

        nodeRectSet.clear()
        lastPackageName = null
    }

    /**
     * Unlike the start handler this does not stop first, so it reuses a cached root when one
     * exists. Exceptions are swallowed, so the set posted on Main may be partial or empty.
     */
    suspend fun handleActionDown() {
        val nodes = LinkedHashSet<AccessibilityNodeInfo>()
        withContext(Dispatchers.Default) {
            try {
                val nodeInfo = rootNodeInfo()
                findNodes(nodeInfo, nodes)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        withContext(Dispatchers.Main) {
            postNodeInfoDown(nodes)
        }
    }

    /**
     * Returns the cached root when present, otherwise the active window's root, which may be null.
     * When the root's package differs from the companion currentPackageName, it broadcasts the new
     * package and records it.
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        log("rootNodeInfo, this.rootNodeInfo is null:($rootNodeInfo)")
        val nodeInfo = rootNodeInfo ?: rootInActiveWindow
        var nodePackage = nodeInfo?.packageName
        log("rootNodeInfo, nodeInfo is :($nodeInfo), nodePackage is $nodePackage, currentPackageName is $currentPackageName")
        if (null != nodePackage && nodePackage != currentPackageName) {
            localBroadcastManager.sendBroadcast(
                Intent(
                    BROADCAST_ACTION_PACKAGE_CHANGED
                ).putExtra(EXTRA_PACKAGE_NAME, nodePackage)
            )
            currentPackageName = nodePackage
        }
        return nodeInfo
    }

    /**
     * Caches the given root even when it is null and records its package. The walk runs on a copy
     * from obtain. A null root returns the container unchanged.
     */
    private fun findNodes(
        rootNodeInfo: AccessibilityNodeInfo?,
        nodesContainer: LinkedHashSet<AccessibilityNodeInfo>
    ): LinkedHashSet<AccessibilityNodeInfo> {
        this.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName
        if (null != rootNodeInfo) {
            val nodeInfo = AccessibilityNodeInfo.obtain(rootNodeInfo)
            recursionNodeCate(nodeInfo, nodesContainer)
        }
        return nodesContainer
    }


    /**
     * Follows one path only: if a node has any non-null child, the search recurses into the first
     * such child and returns without testing the node itself. For children [null, A, B] with A a
     * leaf, only A's bounds are tested.
     */
    private fun findNodeByPoint(
        nodeInfo: AccessibilityNodeInfo,
        x: Int, y: Int,
        nodeInfoList: ArrayList<AccessibilityNodeInfo>
    ) {
        val nodeCount = nodeInfo.childCount
        nodeInfo.viewIdResourceName
        for (i in 0 until nodeCount) {
            val child = nodeInfo.getChild(i) ?: continue
            findNodeByPoint(child, x, y, nodeInfoList)
            return
        }

        nodeInfo.getBoundsInScreen(pointNodeBound)
        // Rect.contains treats the right and bottom edges as outside, so a point exactly on them
        // does not match.
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(nodeInfo)
        }
    }


    /**
     * Depth-first pre-order walk. Nodes not visible to the user are never added, but their
     * children are still visited.
     */
    private fun recursionNodeCate(
        nodeInfo: AccessibilityNodeInfo,
        nodeSet: LinkedHashSet<AccessibilityNodeInfo>
    ) {
        val childCount = nodeInfo.childCount
        val text = nodeInfo.text?.toString()?.trim()
        val contentDesc = nodeInfo.contentDescription?.trim()
        val className = nodeInfo.className
        val packageName = nodeInfo.packageName
        val visibleToUser = nodeInfo.isVisibleToUser
        val contentInvalid = nodeInfo.isContentInvalid
        val idResourceName = nodeInfo.viewIdResourceName
        if (visibleToUser) {
            val clsName = className
            // These media and image classes are never added, though their children are still
            // walked. The match is on exact class names, so other classes fall through to the
            // branches below.
            if (clsName == ImageView::class.java.name ||
                clsName == ImageButton::class.java.name ||
                clsName == WebView::class.java.name ||
                clsName == SeekBar::class.java.name ||
                clsName == ProgressBar::class.java.name ||
                clsName == VideoView::class.java.name
            ) {
            } else if (clsName == ViewGroup::class.java.name) {
                // && binds before ||, so a ViewGroup is added for non-empty text, or for a
                // non-empty description with valid content. Example: text "", description "Menu",
                // contentInvalid false, so the node is added.
                if (!TextUtils.isEmpty(contentDesc) && !contentInvalid || !TextUtils.isEmpty(text)) {
                    nodeSet.add(nodeInfo)
                }
            } else if (!TextUtils.isEmpty(text)) {
                nodeSet.add(nodeInfo)
            } else if (!TextUtils.isEmpty(contentDesc) && !contentInvalid) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val drawingOrder = nodeInfo.drawingOrder
                    if (drawingOrder > 0) {
                        nodeSet.add(nodeInfo)
                    }
                } else {
                    nodeSet.add(nodeInfo)
                }
            }
        }
        log(
            "nodeInfo#className=" + className +
                    "\ttext=" + text +
                    "\tpackageName=" + packageName +
                    "\tcontentDescription=" + contentDesc +
                    "\tisVisibleToUser=" + visibleToUser +
                    "\tisContentInvalid=" + contentInvalid +
                    "\tviewIdResourceName=" + idResourceName +
                    "\tchildCount=" + childCount +
                    "\tdrawingOrder=" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0
        )

        for (j in 0 until childCount) {
            val nodeInfoChild = nodeInfo.getChild(j) ?: continue
            // The check runs before each child, so at size 100 one more child can still add
            // itself, reaching 101. After that no deeper child is visited, so the set never
            // exceeds 101.
            if (nodeSet.size > 100) {
                break
            }
            recursionNodeCate(nodeInfoChild, nodeSet)
        }
    }


    /**
     * Counts how many of the current nodes' keys were in the previous capture, stores the current
     * keys in their place, and reports a change when fewer than half match. Example: 10 keys with
     * 4 seen before gives 0.4, which returns true; 6 seen gives 0.6, which returns false. The
     * divisor is the number of distinct keys.
     */
    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val nodeSetSize = nodeSet.size
        //调整比例会影响界面刷新的次数
        val percent = 0.5f
        // 本次的和上一次的相同
        var countSame = 0f
        // 最新的self
        val self = HashSet<String>()
        val iterator = nodeSet.iterator()
        while (iterator.hasNext()) {
            val node = iterator.next()
            val rect = Rect()
            node.getBoundsInScreen(rect)
            val value = node.nodeKey(rect)
            if (nodeRectSet.contains(value)) {
                countSame++
            }
            self.add(value)
        }
        nodeRectSet.clear()
        nodeRectSet.addAll(self)
        self.clear()
        log("progress====" + countSame + "   nodeRectSet.size=" + nodeRectSet.size + "  " + countSame / nodeRectSet.size)
        // 本次没有nodeInfo时也要刷新
        if (nodeSetSize == 0) {
            return true
        }
        return if (countSame / nodeRectSet.size < percent) {
            true
        } else {
            false
        }
    }

    override fun onGesture(gestureId: Int): Boolean {
        log("gestureId=$gestureId")
        return super.onGesture(gestureId)
    }


    override fun onInterrupt() {
        log("onInterrupt")
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Every event starts its own IO coroutine, so window-id and root-cache updates run off the
        // main thread and can interleave with a running capture.
        mainScope.launch(Dispatchers.IO) {
            handleWindowChange(event)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.i(TAG, "onServiceConnected")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        // Stores the count returned by the update call, so the getter in AccessibilityServiceState
        // does not reload it.
        AccessibilityServiceState.accessibilityServiceSetupCount =
            updateAccessibilityServiceSetupCount()
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        isAccessibilityServiceRun = false
        Log.i(TAG, "onUnbind")
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        Log.i(TAG, "onRebind")
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(true)
    }

    override fun run() {
    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy")
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        AccessibilityServiceState.isAccessibilityServiceRunning.postValue(false)
    }

    companion object {
        const val TAG = "AccessService"
        const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"
        const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"
        const val EXTRA_POINT_X = "point_x"
        const val EXTRA_POINT_Y = "point_y"
        const val BROADCAST_ACTION_SERVICE_CONNECTED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"
        const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"
        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"
        const val BROADCAST_ACTION_PACKAGE_CHANGED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        const val EXTRA_PACKAGE_NAME = "extra_package_name"
        const val MILLIS_DELAY = 1000L
        const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"

        /**
         * Used as the component class in the start helpers below. The literal is the fallback when
         * the class has no canonical name.
         */
        var accessibilityCanonicalName: String = AccessService::class.java.canonicalName
            ?: "com.cylerex.inner.overlay.service.AccessService"

        var isAccessibilityServiceRun: Boolean = false
        /**
         * Last root package seen by rootNodeInfo(). Only this class can write it.
         */
        var currentPackageName: CharSequence? = null
            private set


        /**
         * Sends an explicit intent to this service in the caller's own package. It arrives in
         * onStartCommand with ACTION_NODES_START.
         */
        fun startServiceForStartMultiNodes(context: Context) {
            val intent = Intent()
            intent.component =
                ComponentName(
                    context.packageName,
                    accessibilityCanonicalName
                )
            intent.action = ACTION_NODES_START
            context.startService(intent)
        }

        fun startServiceForStopMultiNodes(context: Context) {
            val intent = Intent()
            intent.component = ComponentName(
                context.packageName, accessibilityCanonicalName
            )
            intent.action = ACTION_NODES_STOP
            context.startService(intent)
        }

        fun startServiceForDown(context: Context) {
            val intent = Intent()
            intent.component = ComponentName(
                context.packageName, accessibilityCanonicalName
            )
            intent.action = ACTION_DOWN
            context.startService(intent)
        }


    }

}
