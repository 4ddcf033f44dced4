/*
 * An accessibility service that, when asked through start intents, walks the active window's node
 * tree, collects the visible nodes that carry text, and hands them to the app through RxRelay
 * messages, an overlay activity and the floating state machine. The companion helpers build
 * explicit intents, and the action each one sets picks a handler in onStartCommand. Tree walks run
 * on the io scheduler and deliver their results on the main thread. The rootNodeInfo field caches
 * the last root until a multi-node stop, and every accessibility event clears it so the next walk
 * reads the current window. Binding callbacks toggle isAccessibilityServiceRun and announce each
 * change with local broadcasts; on unbind they also show an overlay alert when overlays are
 * allowed.
 */
package com.cylerex.overlay.service

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Message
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
import com.cylerex.overlay.view.MultiOverlayActivity
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

class AccessService : AccessibilityService() {

    companion object {
        const val TAG = "AccessService"
        /**
         * onStartCommand matches these action strings to pick a handler, and each startServiceFor
         * helper sets exactly one of them.
         */
        private const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"
        private const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        private const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        private const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"

        /**
         * Extras for ACTION_POINT. A missing value reads back as -1, which handleActionPoint
         * treats as absent.
         */
        private const val EXTRA_POINT_X = "point_x"
        private const val EXTRA_POINT_Y = "point_y"

        /**
         * Sent through the local broadcast manager from onServiceConnected. It is public so other
         * components can register a receiver for it.
         */
        const val BROADCAST_ACTION_SERVICE_CONNECTED = "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"

        private const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        private const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"

        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"
        const val BROADCAST_ACTION_REQUEST = "com.cylerex.overlay.service#BROADCAST_ACTION_REQUEST"

        private const val MILLIS_DELAY = 1500L

        /**
         * Set true in onServiceConnected and onRebind, false in onUnbind and onDestroy. It lives
         * in the companion, so it starts as false in every new process.
         */
        var isAccessibilityServiceRun: Boolean = false

        /**
         * Actions for visibleFloating and invisibleFloating. When no local receiver matches them,
         * those methods drive FloatingStateMachine directly instead.
         */
        private const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        private const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"

        /**
         * The intent is explicit and limited to this package, so it reaches only this service's
         * onStartCommand, carrying the screen coordinates as extras.
         */
        fun startServiceForPoint(context: Context, x: Int, y: Int) {
            val intent = Intent(context, AccessService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_POINT
            intent.putExtra(EXTRA_POINT_X, x)
            intent.putExtra(EXTRA_POINT_Y, y)
            context.startService(intent)
        }

        fun startServiceForStartMultiNodes(context: Context) {
            val intent = Intent(context, AccessService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_NODES_START
            context.startService(intent)
        }

        fun startServiceForStopMultiNodes(context: Context) {
            val intent = Intent(context, AccessService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_NODES_STOP
            context.startService(intent)
        }

        fun startServiceForDown(context: Context) {
            val intent = Intent(context, AccessService::class.java)
            intent.setPackage(context.packageName)
            intent.action = ACTION_DOWN
            context.startService(intent)
        }

    }

    /**
     * Overwritten on every onStartCommand, and becomes null when the intent or its action is null.
     */
    private var currentAction: String? = null

    /**
     * Subscription for the pending multi-node walk. handleActionStopMultiNode disposes it before a
     * new walk starts.
     */
    private var multiDisposable: Disposable? = null
    private var isAccessibilityEvent = false

    /**
     * Root cached by findNodes and returned by rootNodeInfo(). Clearing it on each accessibility
     * event and on stop makes the next walk read rootInActiveWindow again.
     */
    private var rootNodeInfo: AccessibilityNodeInfo? = null

    /**
     * Package of the last walked root, recorded by findNodes even when the root is null.
     */
    private var lastPackageName: CharSequence? = null
    /**
     * Scratch rect that findNodeByPoint overwrites with each visited node's bounds, so no Rect is
     * allocated per node.
     */
    private val pointNodeBound: Rect = Rect()
    /**
     * Keys of node bounds from the previous shouldRefresh call, used to measure how much the
     * screen changed.
     */
    private val nodeRectSet: HashSet<String> by lazy { HashSet<String>() }

    /**
     * Kept so showUnbindDialog can skip a second dialog and onRebind can dismiss the one shown.
     */
    private var unBindingDialog: AlertDialog? = null

    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }

    private fun log(message: String) {
        Log.d(TAG, message)
    }

    override fun onCreate() {
        super.onCreate()
        log("onCreate")
    }

    /**
     * Unknown or null actions do nothing, and the superclass's default restart mode is returned in
     * every case.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log("onStartCommand")
        currentAction = intent?.action
        when (intent?.action) {
            ACTION_POINT -> {
                handleActionPoint(intent)
            }
            ACTION_NODES_START -> {
                handleActionStartMultiNode()
            }
            ACTION_NODES_STOP -> {
                handleActionStopMultiNode()
            }
            ACTION_DOWN -> {
                handleActionDown()
            }
            else -> {
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Both coordinates must be present and a window must be active. findNodeByPoint then fills the
     * list with every node whose screen bounds contain the point.
     */
    private fun handleActionPoint(intent: Intent) {
        val x = intent.getIntExtra(EXTRA_POINT_X, -1)
        val y = intent.getIntExtra(EXTRA_POINT_Y, -1)
        val nodeInfo = rootInActiveWindow
        if (x != -1 && y != -1 && nodeInfo != null) {
            val nodeInfoList = ArrayList<AccessibilityNodeInfo>()
            findNodeByPoint(nodeInfo, x, y, nodeInfoList)
        }
    }

    /**
     * Stopping first disposes any earlier walk and drops the cached root, so findNodes reads the
     * current active window. The walk runs once on io. On success the set is posted to the event
     * bus, opened in MultiOverlayActivity, and the light state is entered; on error only the light
     * state is entered.
     */
    private fun handleActionStartMultiNode() {
        handleActionStopMultiNode()
        val mapper1 = Function<Long, AccessibilityNodeInfo?> {
            return@Function rootNodeInfo()
        }
        val predicate = Predicate<AccessibilityNodeInfo?> {
            val trigger = lastPackageName != null && it?.packageName != lastPackageName
            if (trigger) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            return@Predicate !trigger
        }
        val mapper2 = Function<AccessibilityNodeInfo?, LinkedHashSet<AccessibilityNodeInfo>> {
            val nodeSet = try {
                findNodes(it)
            } catch (throwable: Throwable) {
                LinkedHashSet<AccessibilityNodeInfo>()
            }
            return@Function nodeSet
        }
        val initialDelay = 0L
        // Single emits one set, and any exception thrown by findNodes reaches the error callback
        // below.
        multiDisposable = Single.create<LinkedHashSet<AccessibilityNodeInfo>> {
            it.onSuccess(findNodes(rootNodeInfo()))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // 20: multi-node info event
                val message = Message.obtain().also { message ->
                    message.what = RxRelay.EVENT_NODE_INFO_MULTI
                    message.obj = it
                }
                RxRelay.postByEventBus(message)
                MultiOverlayActivity.start(applicationContext, MultiOverlayActivity.MultiData(it))
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }, {
                it.printStackTrace()
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            })
    }

    /**
     * Disposal comes first so a walk still in progress delivers nothing after the reset. Then the
     * cached root is recycled and the stored keys and package are forgotten.
     */
    private fun handleActionStopMultiNode() {
        if (multiDisposable?.isDisposed == false) multiDisposable?.dispose()
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        nodeRectSet.clear()
        lastPackageName = null
    }

    /**
     * A single walk is emitted through a Flowable with LATEST backpressure. After tryOnError the
     * emitter has already terminated, so the onComplete in finally has no effect. The result goes
     * out through RxRelay.post, not postByEventBus as in the multi-node path.
     */
    private fun handleActionDown() {
        Flowable.create<LinkedHashSet<AccessibilityNodeInfo>>({ emitter ->
            try {
                if (!emitter.isCancelled) {
                    emitter.onNext(findNodes(rootNodeInfo()))
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                if (!emitter.isCancelled) {
                    emitter.tryOnError(t)
                }
            } finally {
                if (!emitter.isCancelled) {
                    emitter.onComplete()
                }
            }
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // 10: node info event for a single down action
                val message = Message.obtain().also { message ->
                    message.what = RxRelay.EVENT_NODE_INFO_DOWN
                    message.obj = it
                }
                RxRelay.post(message)
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Prefers the cached root and falls back to the live active window, which is null when no
     * window is available.
     */
    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        return rootNodeInfo ?: rootInActiveWindow
    }

    /**
     * As a side effect it caches the given root and its package, even when the root is null. The
     * walk starts from a copy obtained from the root, so the cached object is not the one
     * traversed.
     */
    private fun findNodes(rootNodeInfo: AccessibilityNodeInfo?): LinkedHashSet<AccessibilityNodeInfo> {
        val nodeInfoSet = LinkedHashSet<AccessibilityNodeInfo>()
        this.rootNodeInfo = rootNodeInfo
        lastPackageName = rootNodeInfo?.packageName
        if (rootNodeInfo != null) nodeCate(AccessibilityNodeInfo.obtain(rootNodeInfo), nodeInfoSet)
        return nodeInfoSet
    }

    /**
     * Post-order: children are checked before their parent. For example, if the point lies in a
     * button inside a layout, the list ends as [button, layout], with deeper matches first.
     */
    private fun findNodeByPoint(
        nodeInfo: AccessibilityNodeInfo,
        x: Int,
        y: Int,
        nodeInfoList: ArrayList<AccessibilityNodeInfo>
    ) {
        val childCount = nodeInfo.childCount
        val resourceId = nodeInfo.viewIdResourceName
        var i = 0
        while (i < childCount) {
            val childNode = nodeInfo.getChild(i++)
            if (childNode != null) {
                findNodeByPoint(childNode, x, y, nodeInfoList)
            }
        }
        nodeInfo.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(nodeInfo)
        }

    }

    /**
     * Pre-order walk. A visible node counts only if its exact class name is not ImageView,
     * ImageButton or WebView. Such a node is kept if it has text; otherwise it is kept if it has a
     * content description and no children. Children are walked even when their parent is
     * invisible.
     */
    private fun nodeCate(nodeInfo: AccessibilityNodeInfo, nodeSet: LinkedHashSet<AccessibilityNodeInfo>) {
        val childCount = nodeInfo.childCount
        val nodeText = nodeInfo.text?.toString()
        val contentDescription = nodeInfo.contentDescription
        val viewClassName = nodeInfo.className
        val pkgName = nodeInfo.packageName
        val isVisibleToUser = nodeInfo.isVisibleToUser
        val isContentInvalid = nodeInfo.isContentInvalid
        val resourceId = nodeInfo.viewIdResourceName
        if (isVisibleToUser) {
            if (viewClassName != ImageView::class.java.name
                && viewClassName != ImageButton::class.java.name
                && viewClassName != WebView::class.java.name){
                if (!nodeText.isNullOrEmpty()) nodeSet.add(nodeInfo)
                else if (!contentDescription.isNullOrEmpty() && nodeInfo.childCount == 0){
                    // drawingOrder exists from API 24, so on newer devices a described leaf must
                    // also have a drawing order above 0; below API 24 every described leaf is
                    // kept.
                    if (Build.VERSION.SDK_INT >= 24){
                        if (nodeInfo.drawingOrder > 0) nodeSet.add(nodeInfo)
                    }else nodeSet.add(nodeInfo)
                }
            }
        }
        var i = 0
        while (i < childCount) {
            val childNode = nodeInfo.getChild(i++)
            if (childNode != null) {
                nodeCate(childNode, nodeSet)
            }
        }
    }

    /**
     * Counts how many current node keys were also present last time, then replaces the stored keys
     * with the new ones. An empty set always returns true. Example: previous keys {a,b,c,d} and
     * new keys a,b,x,y,z give 2 matches out of 5, and 0.4 < 0.5 returns true.
     */
    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val count = nodeSet.size
        val percent = 0.50f
        var equalNodeCount = 0f
        val tempNodeRectSet = HashSet<String>()
        nodeSet.forEach {
            val rectInScreen = Rect()
            it.getBoundsInScreen(rectInScreen)
            val key = nodeKey(it, rectInScreen)
            if (nodeRectSet.contains(key)) equalNodeCount++
            tempNodeRectSet.add(key)
        }
        nodeRectSet.clear()
        nodeRectSet.addAll(tempNodeRectSet)
        tempNodeRectSet.clear()
        return if (count == 0) true
        else {
            // The divisor is the number of distinct new keys, not the node count. Nodes that share
            // a key each add to equalNodeCount, so the ratio can exceed 1.
            if (equalNodeCount / nodeRectSet.size < percent) {
                true
            } else {
                false
            }
        }
    }

    override fun onGesture(gestureId: Int): Boolean {
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {

    }

    /**
     * Only window-state changes from other packages are relayed as activity-change messages. Every
     * event, of any type, sets isAccessibilityEvent and drops the cached root.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val packageName = event.packageName
        val className = event.className
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                if (packageName != application.packageName){
                    // 40: activity changed event
                    val message = Message.obtain()
                    message.what = RxRelay.EVENT_ACTIVITY_CHANGE
                    message.obj = ActivityChangedEvent(packageName?.toString(), className?.toString())
                    RxRelay.post(message)
                }
            }
        }
        isAccessibilityEvent = true
        rootNodeInfo = null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
    }

    /**
     * Returning true asks the system to call onRebind on the next bind. The alert is shown only
     * when overlay drawing is permitted.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        if (canDrawOverlays(applicationContext)){
            showUnbindDialog(applicationContext)
        }
        return true
    }

    /**
     * Dismisses the unbind alert if it is still on screen once the service is bound again.
     */
    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        unBindingDialog?.let {
            if (it.isShowing){
                it.dismiss()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
    }

    /**
     * sendBroadcast returns false when no receiver matched. The state machine is then driven
     * directly, but only if overlays are permitted.
     */
    private fun visibleFloating(){
        val intent = Intent(BROADCAST_ACTION_FLOATING_OPEN)
        if (!localBroadcastManager.sendBroadcast(intent)){
            if (canDrawOverlays(this)) FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
    }

    /**
     * Same fallback as visibleFloating, but without the overlay permission check.
     */
    private fun invisibleFloating(){
        val intent = Intent(BROADCAST_ACTION_FLOATING_CLOSE)
        if (!localBroadcastManager.sendBroadcast(intent)){
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_INVISIBLE_ENTER)
        }
    }

    /**
     * True only when the floating view is shown and the state machine is not in InvisibleState.
     */
    private fun floatingVisible(): Boolean{
        if (FloatingManager.isFloatingVisible(this) && FloatingStateMachine.currentState() !is FloatingStateMachine.FloatingState.InvisibleState){
            return true
        }
        return false
    }

    /**
     * Returns early while an earlier dialog is still showing. The dialog is built from the
     * service's context, which has no activity window behind it.
     */
    private fun showUnbindDialog(context: Context){
        unBindingDialog?.apply {
            if (this.isShowing) return
        }
        unBindingDialog = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.text_access_unbind_alert)
            .setPositiveButton(
                android.R.string.ok
            ) { dialogInterface: DialogInterface, _: Int -> }
            .setCancelable(false)
            .create()
        // An overlay window type lets the dialog appear from a service: TYPE_APPLICATION_OVERLAY
        // on O and later, TYPE_SYSTEM_ALERT before that. If show() throws, the exception is only
        // logged.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        unBindingDialog?.window?.setType(type)
        try {
            unBindingDialog?.show()
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
