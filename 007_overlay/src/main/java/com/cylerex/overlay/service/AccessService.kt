/*
 * Runs an accessibility service that, on start commands, walks the active window's node tree on an
 * IO thread and collects visible nodes that carry text or a content description, then hands the
 * result to the main thread. A multi-node start posts the collected set through RxRelay and sends
 * the light-enter message to FloatingStateMachine. A stop disposes the pending scan, recycles the
 * cached root and clears the remembered rect keys and package name. The cached root is shared
 * state: findNodes sets it, rootNodeInfo() prefers it over the live active window, and every
 * accessibility event clears it so the next scan reads a fresh tree. Lifecycle callbacks update
 * the companion running flag and announce connect, unbind, rebind and destroy through local
 * broadcasts, and on unbind a dialog is shown when overlay permission is granted.
 */
package com.cylerex.overlay.service

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.overlay.R
import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.data.ActivityChangedEvent
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.tools.canDrawOverlays
import com.cylerex.overlay.view.FloatingManager

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AccessService : AccessibilityService() {
    /**
     * Cached root of the last scanned window; findNodes sets it, onAccessibilityEvent clears it,
     * and handleActionStopMultiNode recycles it before clearing.
     */
    private var rootNodeInfo: AccessibilityNodeInfo? = null //当前窗口跟节点
    /**
     * Handle of the running multi-node scan, so a new start or a stop can dispose it before its
     * result reaches the main thread.
     */
    private var multiDisposable: Disposable? = null
    private var isAccessibilityEvent: Boolean = false //是否收到辅助功能事件返回
    /**
     * Reusable rect that findNodeByPoint fills for its hit test, so no rect is allocated per
     * visited node.
     */
    private val pointNodeBound = Rect()

    /**
     * Package of the root used by the latest findNodes call; reset to null on stop.
     */
    private var lastPackageName: CharSequence? = null
    /**
     * Action of the latest start command; null when the intent or its action is null.
     */
    private var currentAction:String? = null

    /**
     * 1. 只使用控件外边框对比
     */
    private val nodeRectSet: HashSet<String> by lazy {
        // Keys from nodeKey for the nodes seen by the previous shouldRefresh pass; each pass
        // replaces the whole set, and a stop clears it.
        HashSet<String>()
    }

    private fun log(txt: String) {
        Log.d(TAG, txt)
    }

    override fun onCreate() {
        super.onCreate()
        log("onCreate")
    }

    /**
     * If any receiver took the open broadcast, that receiver handles the overlay; only when none
     * is registered is the state machine driven directly, and then only with overlay permission.
     */
    private fun visibleFloating() {
        if (!localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_OPEN))) {
            //广播无人接收时,直接发送消息
            if (canDrawOverlays(this)) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
        }
    }

    /**
     * Same fallback as visibleFloating, but the invisible message is sent without checking overlay
     * permission.
     */
    private fun invisibleFloating() {
        if (!localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_CLOSE))) {
            //广播无人接收时,直接发送消息
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_INVISIBLE_ENTER)
        }

    }

    /**
     * True only when the manager reports the floating view as visible and the state machine is not
     * in InvisibleState.
     */
    private fun floatingVisible(): Boolean {
        return FloatingManager.isFloatingVisible(this) &&
                FloatingStateMachine.currentState() !is FloatingStateMachine.FloatingState.InvisibleState
    }

    /**
     * Dispatches on the intent action; unknown or null actions do nothing beyond the base call,
     * whose return value is passed through.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int):Int{
        log("onStartCommand")
        currentAction = intent?.action
        when(intent?.action){
            ACTION_POINT -> handleActionPoint(intent)
            ACTION_DOWN -> handleActionDown()
            ACTION_NODES_START -> handleActionStartMultiNode()
            ACTION_NODES_STOP -> handleActionStopMultiNode()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Missing extras default to -1, and a -1 in either coordinate skips the lookup; the lookup
     * also needs a live active window.
     */
    private fun handleActionPoint(intent: Intent){
        val x = intent.getIntExtra(
            EXTRA_POINT_X, -1)
        val y = intent.getIntExtra(
            EXTRA_POINT_Y, -1)
        val rootNodeInfo = this.rootInActiveWindow
        if (x != -1 && y != -1){
            if (rootNodeInfo != null){
                val list = ArrayList<AccessibilityNodeInfo>()
                findNodeByPoint(rootNodeInfo, x, y, list)
            }
        }
    }

    private fun handleActionStartMultiNode(){
        // Stopping first disposes any earlier scan and drops the cached root, so rootNodeInfo()
        // inside the Single falls back to the current active window.
        handleActionStopMultiNode()
        // The scan runs on the IO scheduler and its result is delivered on the main thread; errors
        // are only printed.
        multiDisposable = Single.create<LinkedHashSet<AccessibilityNodeInfo>> {
            val rootNode = rootNodeInfo()
            it.onSuccess(findNodes(rootNode))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The collected set travels as the obj of a Message with what value 20 through
                    // RxRelay's event bus, and then the state machine is told to enter the light
                    // state.
                    RxRelay.postByEventBus(Message.obtain(null, 20, it))
                    //update NodeList
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                },
                { it.printStackTrace() }
            )
    }

    private fun handleActionStopMultiNode(){
        // Disposing keeps a late result from being posted after the stop.
        if (multiDisposable != null && !multiDisposable!!.isDisposed) {
            multiDisposable!!.dispose()
        }
        //清理数据
        //清理rootNodeInfo
        rootNodeInfo?.let {
            // The cached root is recycled, returning it to the node pool, before the reference is
            // dropped.
            it.recycle() //回收之原始节点
        }
        rootNodeInfo = null
        nodeRectSet.clear()
        lastPackageName = null
    }
    private fun handleActionDown(){
        // Runs a single scan on the IO thread, using the cached root when present; findNodes
        // updates the cached root and package, while the subscriber ignores the emitted set and
        // only prints errors.
        Flowable.create<LinkedHashSet<AccessibilityNodeInfo>>({ emitter ->
            try {
                // A subscriber that has already cancelled gets nothing, not even completion,
                // because the finally block checks the same flag.
                if (emitter.isCancelled) {
                    return@create
                }
                //更新节点
                emitter.onNext(findNodes(rootNodeInfo()))
            } catch (ignore: Throwable) {
                ignore.printStackTrace()
                if (!emitter.isCancelled) {
                    emitter.tryOnError(ignore)
                }
            } finally {
                // Completes the stream once after a successful emit; after an error the cancelled
                // check keeps the emitter from signalling again.
                if (!emitter.isCancelled) {
                    emitter.onComplete()
                }
            }
        }, BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }) { throwable -> throwable.printStackTrace() }
    }

    private fun rootNodeInfo():AccessibilityNodeInfo?{
        // Prefers the cached root, so repeated scans reuse the same tree until an accessibility
        // event or a stop clears it.
        return rootNodeInfo ?: this.rootInActiveWindow
    }

    private fun findNodes(rootNode: AccessibilityNodeInfo?): LinkedHashSet<AccessibilityNodeInfo> {
        // Insertion order is kept, so the result follows the depth-first visit order of nodeCate.
        val list = LinkedHashSet<AccessibilityNodeInfo>()
        /**
         * 保存窗口
         * 当前页面rootNodeInfo没有变化, 加载当前页面信息, 相反则需要重新获取
         *
         */
        rootNodeInfo = rootNode
        /**
         * 获取当前包名
         */
        lastPackageName = rootNodeInfo?.packageName
        rootNode?.let {
            // Traversal starts from a copy made by obtain, so the cached root object itself is not
            // passed to nodeCate.
            val node = AccessibilityNodeInfo.obtain(it)
            nodeCate(node, list)
        }

        return list
    }

    private fun findNodeByPoint(
        root: AccessibilityNodeInfo,
        x: Int,
        y: Int,
        nodeInfoList: ArrayList<AccessibilityNodeInfo>
    ) {
        val count = root.childCount
        val viewId = root.viewIdResourceName
        for (i in 0 until count) {
            val child = root.getChild(i)
            if (child != null) {
                findNodeByPoint(child, x, y, nodeInfoList)
                return
            }
        }
        // Bounds are in screen coordinates, so x and y must be screen coordinates too; a node
        // containing the point is added to nodeInfoList.
        root.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(root)
        }
    }

    /**
     * 深度遍历
     */
    private fun nodeCate(
        parent: AccessibilityNodeInfo,
        nodeSet: LinkedHashSet<AccessibilityNodeInfo>
    ) {
        // Pre-order walk: a node is judged before its children, so parents come before their
        // descendants in the set, and every child is visited whatever the parent's outcome.
        val count = parent.childCount
        val txt = parent.text?.toString()
        val content = parent.contentDescription?.toString()
        val className = parent.className
        val packageName = parent.packageName
        // Only visible nodes are collected, but their children are still walked either way.
        val visibleToUser = parent.isVisibleToUser
        val invalid = parent.isContentInvalid
        val viewId = parent.viewIdResourceName

        if (visibleToUser) {
            // Images, image buttons and web views are skipped by exact class-name match, so a
            // subclass that reports another class name still passes.
            if (className != ImageView::class.java.name
                && className != ImageButton::class.java.name
                && className != WebView::class.java.name
            ) {
                // Text wins: a node with text is added even if it has children, while a node with
                // only a content description must be a leaf.
                if (!TextUtils.isEmpty(txt)) {
                    nodeSet.add(parent)
                } else if (!TextUtils.isEmpty(content)) {
                    if (parent.childCount == 0) {
                        // From API 24 the leaf's drawing order must be positive, so a drawing
                        // order of 0 excludes it; on older versions the leaf is added without that
                        // check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val isImportant = parent.drawingOrder
                            if (isImportant > 0) {
                                //重要的view
                                nodeSet.add(parent)
                            }
                        } else {
                            nodeSet.add(parent)
                        }
                    }
                }
            }
        }
        for (i in 0 until count) {
            // getChild can return null, and such children are skipped.
            val child = parent.getChild(i)
            child?.let {
                nodeCate(it, nodeSet)
            }
        }
    }

    /**
     * 通过比对窗口数据变化, 越多变化则界面刷新越多
     * 调整变化阈值, 来判断是否收集全部view
     */
    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        // Worked example: if the last pass stored keys A, B and C and this pass sees A, D, E and
        // F, changed is 1, the stored set becomes those four keys, and 1/4 = 0.25 is under 0.5, so
        // it returns true; seeing A, B, C and D instead gives 3/4 and returns false.
        var changed = 0.0f
        val size = nodeSet.size
        val changePercent = 0.5f

        // The keys gathered here replace the stored set whatever the result, so each call compares
        // only against the call just before it.
        val nodeRectCollection = HashSet<String>()
        val it: MutableIterator<AccessibilityNodeInfo> = nodeSet.iterator()
        while (it.hasNext()) {
            val node = it.next()
            val nodeRect = Rect()
            node.getBoundsInScreen(nodeRect)
            val key = nodeKey(node, nodeRect)
            // Duplicate keys within one pass each add to changed but collapse in the set, so the
            // divisor can be smaller than size.
            if (nodeRectSet.contains(key)) {
                changed++
            }
            nodeRectCollection.add(key)
        }

        // The stored set is replaced before the empty check, so an empty pass also wipes the
        // previous keys.
        nodeRectSet.clear()
        nodeRectSet.addAll(nodeRectCollection)
        nodeRectCollection.clear()

        //没有节点时, 不进行比对
        if (size == 0) {
            return true
        }

        //对比当前窗口rect和上一次数据变化
        if (changed / nodeRectSet.size < changePercent) {
            return true
        }
        return false
    }


    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {

    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Only content-changed events with a non-empty package and class, from outside system UI
        // and this app, produce a message with what value 40 carrying an ActivityChangedEvent.
        val packageName = event.packageName
        val className = event.className
        if(event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            if(packageName != "com.android.systemui" && packageName != application.packageName){
                val msg = Message.obtain(null, 40,
                    ActivityChangedEvent(packageName.toString(), className.toString())
                )
                RxRelay.post(msg)
            }
        }
        isAccessibilityEvent = true
        // Events of every type clear the cached root, so the next scan rereads the active window.
        rootNodeInfo = null

    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Local receivers are told the service is connected, and the companion flag is set to
        // running.
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Returning true asks the system to call onRebind instead of onBind on the next bind; the
        // warning dialog needs overlay permission because it is shown from the application
        // context.
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        if (canDrawOverlays(applicationContext)) {
            showUnbindDialog(applicationContext)
        }
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true

        // On rebind, an unbind dialog that is still showing is dismissed.
        if (unBindingDialog != null && unBindingDialog!!.isShowing) {
            unBindingDialog?.dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
    }

    private var unBindingDialog: AlertDialog? = null
    private fun showUnbindDialog(context: Context) {
        // Only one dialog at a time: one that is already showing makes this return early; the
        // dialog is not cancelable, so only OK closes it.
        if (unBindingDialog != null && unBindingDialog!!.isShowing) {
            return
        }

        val onPositionClick = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        unBindingDialog = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.text_access_unbind_alert)
            .setPositiveButton(
                android.R.string.ok,
                onPositionClick
            )
            .setCancelable(false)
            .create()
        // Overlay window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before it;
        // without such a type, a dialog from a non-activity context cannot be shown.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
        unBindingDialog?.window?.setType(type)
        // A failure to add the dialog window is printed instead of being thrown out of onUnbind.
        try {
            unBindingDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private val localBroadcastManager : LocalBroadcastManager by lazy {
        // Bound to the application context on first use, so broadcasts work from every callback.
        LocalBroadcastManager.getInstance(applicationContext)
    }

    companion object {
        const val TAG = "AccessService"
        private const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"
        private const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        private const val EXTRA_POINT_X = "point_x"
        private const val EXTRA_POINT_Y = "point_y"
        private const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        private const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"

        /**
         * @desc service connected broadcast
         */
        const val BROADCAST_ACTION_SERVICE_CONNECTED = "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"
        private const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        private const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"
        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"
        const val BROADCAST_ACTION_REQUEST = "com.cylerex.overlay.service#BROADCAST_ACTION_REQUEST"

        private const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        private const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"

        private const val MILLIS_DELAY = 1500L

        /**
         * The coordinates go in as int extras that handleActionPoint reads back, where -1 means
         * absent, so -1 is never looked up as a real coordinate.
         */
        fun startServiceForPoint(context: Context, x:Int , y:Int){
            val intent = Intent(context, AccessService::class.java)
            intent.action = ACTION_POINT
            intent.putExtra(EXTRA_POINT_X, x)
            intent.putExtra(EXTRA_POINT_Y, y)
            context.startService(intent)
        }

        fun startServiceForStartMultiNodes(context: Context){
            val intent = Intent(context, AccessService::class.java)
            intent.action = ACTION_NODES_START
            context.startService(intent)
        }
        /**
         * A stop disposes the running scan and clears the cached root, rect keys and package.
         */
        fun startServiceForStopMultiNodes(context: Context){
            val intent = Intent(context, AccessService::class.java)
            intent.action = ACTION_NODES_STOP
            context.startService(intent)
        }

        /**
         * Single down
         */
        fun startServiceForDown(context: Context){
            // A one-off scan that refreshes the cached root and package without posting results.
            val intent = Intent(context, AccessService::class.java)
            intent.action = ACTION_DOWN
            context.startService(intent)
        }

        //access service running state
        var isAccessibilityServiceRun: Boolean = false
    }
}

fun nodeKey(node: AccessibilityNodeInfo, rect: Rect): String {
    // Joins the window id and the screen bounds; for example, window 3 with bounds 0,100 to
    // 200,160 gives "3_[0,100][200,160]", and two nodes with the same bounds in one window share a
    // key.
    return node.windowId.toString() + "_" + rect.toShortString()
}
