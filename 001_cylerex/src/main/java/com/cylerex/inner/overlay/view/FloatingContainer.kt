/*
 * A draggable overlay window that, while the user drags it, finds the accessibility node under its
 * recognizer point and shows a translation overlay for it. Node snapshots arrive from `RxRelay`
 * and are kept in `nodeSet`. In DetectState, touch moves queue a delayed WHAT_DETECT message on
 * `localHandler`; its handler copies the set, picks the innermost node containing the recognizer's
 * center, and posts the result back to the UI thread. There, `dispatchNodeInfo` sends EditText
 * nodes to `EditTextOverlayView` and all others to one of three overlay views chosen by the stored
 * translate style, alongside a highlight window (`rectView`). Position is tracked in
 * `selfX`/`selfY` and pushed to `WindowManager`; on release, `FloatingStateMachine` is told which
 * state to enter, and the window may first snap to the nearer side edge.
 */
package com.cylerex.inner.overlay.view

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.service.nodeText
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.state.FloatingStateMachine.FloatingState
import com.cylerex.inner.overlay.tools.isAccessibilityEnabled
import com.cylerex.inner.overlay.view.overlay.EditTextOverlayView
import com.cylerex.inner.overlay.view.overlay.GeneralOverlayView
import com.cylerex.inner.overlay.view.overlay.SimpleOverlayView
import com.cylerex.inner.overlay.view.overlay.SpeechOverlayView
import com.cylerex.translate.kv.KeyValue

import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.sqrt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

const val PREFER_KEY_TRANSLATE_STYLE = "key_translate_style"
private const val EVENT_KEY_FLOATING_ACTION_DOWN = "FL_action_down"

/**
 * Returns true only when accessibility is already enabled. Otherwise it sends a local broadcast
 * asking for it and returns false at once without waiting, so a caller must check again later.
 */
suspend fun Context.requestAccessibilityService(): Boolean {
    return if (!isAccessibilityEnabled()) {
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("action_broadcast_request_accessibility"))
        false
    } else {
        true
    }
}

class FloatingContainer : ConstraintLayout {
    /**
     * `lastX`/`lastY` hold the raw screen coordinates of the previous touch event; `dx`/`dy` are
     * the deltas between consecutive events.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var dx = 0f
    private var dy = 0f
    /**
     * `selfX`/`selfY` are the window's intended x/y, kept as floats so fractional per-event deltas
     * add up; `updateViewLayout` truncates them into the layout params.
     */
    private var selfX = 0f
    private var selfY = 0f

    private val windowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private val recognizerView: View by lazy {
        findViewById<View>(R.id.floating)
    }

    /**
     * Output buffer reused by `recognizerLocation`, which returns this same array, so callers must
     * read it before the next call.
     */
    private val recognizerCenterPoint = intArrayOf(0, 0)

    /**
     * Latest node snapshot from `RxRelay`. It is replaced whole on each event and recycled and set
     * to null by `recycleNodes`.
     */
    private var nodeSet: LinkedHashSet<AccessibilityNodeInfo>? = null

    /**
     * Node last dispatched during the current drag. `findNodeInfo` compares against it so the same
     * node is not dispatched twice; ACTION_UP clears it.
     */
    private var currentNodeInfo: AccessibilityNodeInfo? = null

    /**
     * Scratch rect shared by `findNodeByPosition` and `updateRectView`.
     */
    private val rectInScreen = Rect()

    /**
     * A separate overlay window used as the highlight around the detected node. It is added at
     * zero size on touch down and sized in `updateRectView`.
     */
    private val rectView by lazy { View(context) }

    internal val localHandler: LocalHandler by lazy {
        LocalHandlerFactory(this)()
    }

    private val generalOverlayView by lazy {
        GeneralOverlayView(context)
    }

    private val simpleOverlayView by lazy {
        SimpleOverlayView(context)
    }

    private val speechOverlayView by lazy {
        SpeechOverlayView(context)
    }

    private val editTextOverlayView by lazy {
        EditTextOverlayView(context, localHandler)
    }

    /**
     * -1 means not read yet. `translationStyle` caches the resolved mode here, and it stays fixed
     * until the next touch down reads the preference again.
     */
    private var currentOverlayStyle = -1

    /**
     * Time of the last touch down that added the overlays; a down less than 120 ms after it skips
     * adding them again.
     */
    private var downTime = 0L

    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, onGestureListener)
    }

    /**
     * The previous touch event, checked on ACTION_UP to tell whether the gesture ended with a
     * move.
     */
    private var motionEvent: MotionEvent? = null

    /**
     * Obtained on attach and recycled on detach, so `onTouchEvent` relies on the view being
     * attached.
     */
    private lateinit var velocityTracker: VelocityTracker

    private var relayDisposable: Disposable? = null

    val localBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    var currentConfiguration: Configuration? = null

    private val lock = Any()

    /**
     * A system-dialog close broadcast (sent, for example, on the home key) is forwarded to
     * `FloatingStateMachine` as message 107.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                FloatingStateMachine.sendMessage(107)
            }
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        currentConfiguration = resources.configuration
        // This subscription lives only while the view is attached and is disposed in
        // `onDetachedFromWindow`.
        relayDisposable = RxRelay.subscribe { onNext(it) }
        try {
            // The matching unregister on detach is also wrapped, because `unregisterReceiver`
            // throws if this registration did not succeed.
            context.registerReceiver(broadcastReceiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        velocityTracker = VelocityTracker.obtain()
    }

    override fun onDetachedFromWindow() {
        removeContentView()
        // Disposes only when a subscription exists and is not already disposed.
        if (!(relayDisposable?.isDisposed != false)) {
            relayDisposable?.dispose()
        }
        try {
            context.unregisterReceiver(broadcastReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromWindow()
        velocityTracker.recycle()
    }

    fun handleMessage(msg: Message) {
        when (msg.what) {
            // For WHAT_DETECT, obj carries a function reference, which runs on the looper of the
            // "Floating" thread (LocalHandlerFactory) rather than the UI thread.
            WHAT_DETECT -> (msg.obj as () -> Unit)()
            WHAT_RECYCLER -> recycleNodes()
            // Success and failure both only recycle the node snapshot; the translation result
            // itself is not used here.
            WHAT_TRANSLATE_SUCCESS -> {
                recycleNodes()
            }
            WHAT_TRANSLATE_FAILURE -> {
                recycleNodes()
            }
        }
    }

    /**
     * Recycles every node under the set's own monitor, the same one `findNodeInfo` holds while
     * copying, so the two never overlap. It then drops the reference, so a later detection finds
     * null and returns early.
     */
    private fun recycleNodes() {
        nodeSet?.apply {
            synchronized(this) {
                forEach {
                    it.recycle()
                }
                clear()
            }
        }
        nodeSet = null
    }

    private fun onNext(message: Message) {
        when (message.what) {
            RxRelay.EVENT_NODE_INFO_DOWN -> {
                // The assignment runs on a background coroutine under `lock`, so `nodeSet` may
                // change shortly after the event rather than immediately.
                GlobalScope.launch {
                    synchronized(lock) {
                        @Suppress("UNCHECKED_CAST")
                        nodeSet = (message.obj as LinkedHashSet<AccessibilityNodeInfo>)
                    }
                }
            }
            RxRelay.EVENT_PACKAGE_NAME_CHANGE -> {
                val className = (message.obj as String)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        velocityTracker.addMovement(event)
        when (event?.action) {
            // Records the start point and the window's current position, starts the access
            // service, and clears earlier overlays. Unless the last accepted down was within 120
            // ms, it then adds the highlight and content overlays again at the finger's raw point.
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX
                lastY = event.rawY
                layoutParams.apply {
                    this as WindowManager.LayoutParams
                    selfX = x.toFloat()
                    selfY = y.toFloat()
                }
                startAccessService()
                removeRectView()
                removeContentView()
                if (System.currentTimeMillis() - downTime > 120) {
                    addRectView(lastX.toInt(), lastY.toInt())
                    addContentView(lastX.toInt(), lastY.toInt())
                    downTime = System.currentTimeMillis()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val rawX = event.rawX
                val rawY = event.rawY
                // Example: if the finger moves from rawX 500 to 512, dx is 12 and `selfX` grows by
                // 12, so the window follows the finger pixel for pixel.
                dx = rawX - lastX
                dy = rawY - lastY
                selfX += dx
                selfY += dy
                lastX = rawX
                lastY = rawY
                val currentState = FloatingStateMachine.currentState()
                when {
                    // At most one WHAT_DETECT waits at a time, for DETECT_DELAY_MILLIS (300 ms).
                    // Speed on either axis above VELOCITY_DES cancels it, so detection only fires
                    // once the finger slows down.
                    currentState == FloatingState.WorkingState.DetectState -> {
                        velocityTracker.computeCurrentVelocity(VELOCITY_TIME_MILLIS)
                        val xVelocity = velocityTracker.xVelocity
                        val yVelocity = velocityTracker.yVelocity
                        if (!localHandler.hasMessages(WHAT_DETECT)) {
                            val detectMessage = Message.obtain(localHandler, WHAT_DETECT, this::findNodeInfo)
                            localHandler.sendMessageDelayed(detectMessage, DETECT_DELAY_MILLIS)
                        }
                        when {
                            abs(xVelocity) > VELOCITY_DES -> {
                                localHandler.removeMessages(WHAT_DETECT)
                            }
                            abs(yVelocity) > VELOCITY_DES -> {
                                localHandler.removeMessages(WHAT_DETECT)
                            }
                        }
                        toLeftBottom()
                    }
                    // Returning true skips `updateViewLayout` and the gesture detector, so the
                    // window does not move in these states.
                    currentState == FloatingState.HighLightState ||
                            currentState == FloatingState.CopyState -> {
                        return true
                    }
                    currentState == FloatingState.StaticState.IdleState -> {
                        // In the idle state the move goes only to the gesture detector, and the
                        // window is not moved here.
                        return gestureDetector.onTouchEvent(event)
                    }
                }
                // Reached in DetectState and in any state not matched above, such as
                // FindLocationState, so the window follows the finger there.
                updateViewLayout()
            }
            MotionEvent.ACTION_UP -> {
                currentNodeInfo = null
                // The highlight is removed 400 ms later, so it stays visible briefly after
                // release.
                postDelayed({ removeRectView() }, 400)
                // `motionEvent` still holds the previous event at this point, so this checks
                // whether the last event before release was a move.
                if (motionEvent?.action == MotionEvent.ACTION_MOVE) {
                    onGestureListener.onScrollUp(event)
                }
                actionUpOrOutSide()
            }
            MotionEvent.ACTION_OUTSIDE -> {
                removeRectView()
                actionUpOrOutSide()
            }
            MotionEvent.ACTION_CANCEL -> {
                actionUpOrOutSide()
            }
            else -> {
            }
        }
        // Every event that reaches this point, handled above or not, is also fed to the gesture
        // detector.
        motionEvent = event
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * Shifts only the tracked position; the window itself moves at the next `updateViewLayout`.
     */
    fun detectViewOffset(offsetX: Int, offsetY: Int) {
        selfX += offsetX
        selfY += offsetY
    }

    /**
     * DetectState, FindLocationState and MenuState all send WHAT_LIGHT_ENTER, and
     * FindLocationState docks to an edge first. Other states are left unchanged, and any pending
     * detection is always dropped.
     */
    private fun actionUpOrOutSide() {
        when (val currentState = FloatingStateMachine.currentState()) {
            FloatingState.WorkingState.DetectState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            FloatingState.WorkingState.FindLocationState -> {
                findDockPosition()
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            FloatingState.MenuState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
        }
        localHandler.removeMessages(WHAT_DETECT)
    }

    /**
     * Runs on `localHandler`'s looper. It copies `nodeSet` under the set's monitor so
     * `recycleNodes` cannot clear it mid-iteration, then looks up the node under the recognizer's
     * center. It returns without dispatching when there is no set, copying fails, no node contains
     * the point, or the node equals the one already shown.
     */
    @Synchronized
    private fun findNodeInfo() {
        val copy = nodeSet?.run {
            synchronized(this) {
                try {
                    LinkedHashSet<AccessibilityNodeInfo>().apply {
                        addAll(this@run)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
        } ?: return
        val location = recognizerLocation()
        val cx = location[0]
        val cy = location[1]

        val nodeInfo = findNodeByPosition(cx, cy, copy) ?: return
        copy.clear()
        if (currentNodeInfo == nodeInfo) {
            return
        }
        currentNodeInfo = nodeInfo
        // `post` moves the dispatch onto the UI thread, where the overlay windows are changed.
        post {
            dispatchNodeInfo(nodeInfo)
        }
    }

    /**
     * EditText nodes skip the style switch and the highlight: the regular content overlay is
     * removed and the edit-text overlay takes over. For other nodes, only GENERAL mode sizes the
     * highlight to the node; SIMPLE and SPEECH remove the content overlay and the highlight before
     * `updateContentView` shows the new text.
     */
    private fun dispatchNodeInfo(nodeInfo: AccessibilityNodeInfo) {
        if (nodeInfo.className == EditText::class.java.name) {
            removeContentView()
            editTextOverlayView.updateContentView(nodeInfo)
        } else {
            when (translationStyle()) {
                OVERLAY_MODE_GENERAL -> updateRectView(nodeInfo)
                OVERLAY_MODE_SIMPLE -> {
                    removeContentView()
                    removeRectView()
                }
                OVERLAY_MODE_SPEECH -> {
                    removeContentView()
                    removeRectView()
                }
            }
            updateContentView(nodeInfo)
        }
    }

    /**
     * Snaps to whichever side edge the window's center is nearer. Example: on a screen 1080 wide,
     * a window 200 wide at x 600 has center 700 > 540, so x becomes 880; at x 300, center 400 ≤
     * 540 gives x 0. The y value is kept, and the result is saved through `floatingSavePosition`.
     */
    private fun findDockPosition() {
        val layoutParams = layoutParams as WindowManager.LayoutParams
        val position = Point()
        val centerX = layoutParams.x + layoutParams.width / 2
        windowManager.defaultDisplay.getSize(position)
        val screenWidth = position.x
        val finalX = if (centerX > screenWidth / 2) {
            screenWidth - layoutParams.width
        } else {
            0
        }
        layoutParams.x = finalX
        try {
            windowManager.updateViewLayout(this, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        context.floatingSavePosition(finalX, layoutParams.y)
    }

    private fun updateViewLayout() {
        val params = layoutParams as WindowManager.LayoutParams
        params.x = selfX.toInt()
        params.y = selfY.toInt()
        try {
            windowManager.updateViewLayout(this, params)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Shifts the tracked position so the window's right and bottom edges land on the finger.
     * Example: `selfX` 100, width 150 and `lastX` 300 give wx 250, so `selfX` becomes 150, and 150
     * + 150 = 300.
     */
    private fun toLeftBottom() {
        val wx = selfX + width
        val wy = selfY + height
        selfX -= (wx - lastX)
        selfY -= (wy - lastY)
    }

    private fun recognizerLocation(): IntArray {
        // Both slots are overwritten with the view's top-left corner and then half its size is
        // added, giving its center; for example, top-left (40, 900) and size 60x60 give (70, 930).
        recognizerView.getLocationOnScreen(recognizerCenterPoint)
        recognizerCenterPoint[0] += recognizerView.width / 2
        recognizerCenterPoint[1] += recognizerView.height / 2
        return recognizerCenterPoint
    }

    private fun startAccessService() {
        AccessService.startServiceForDown(context)
    }

    @Synchronized
    private fun addRectView(x: Int, y: Int) {
        // The params are reset to zero size at the touch point. The view is added the first time
        // and only laid out again afterwards; `updateRectView` sets the real size later.
        val rectParams = (rectView.layoutParams as? WindowManager.LayoutParams?).overlayParams()
        rectParams.x = x
        rectParams.y = y
        rectParams.width = 0
        rectParams.height = 0
        try {
            if (!rectView.isAttachedToWindow && rectView.parent == null) {
                windowManager.addView(rectView, rectParams)
            } else {
                windowManager.updateViewLayout(rectView, rectParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun removeRectView() {
        try {
            if (rectView.isAttachedToWindow) {
                windowManager.removeView(rectView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        rectView.setTag(R.id.id_content_view_node_info, null)
    }

    /**
     * Does nothing unless `addRectView` attached the window on touch down. Otherwise it moves and
     * sizes the window to the node's screen bounds.
     */
    private fun updateRectView(nodeInfo: AccessibilityNodeInfo) {
        if (!rectView.isAttachedToWindow) {
            return
        }
        nodeInfo.getBoundsInScreen(rectInScreen)
        val rectParams = (rectView.layoutParams as WindowManager.LayoutParams)
        rectParams.x = rectInScreen.left
        rectParams.y = rectInScreen.top
        rectParams.width = rectInScreen.width()
        rectParams.height = rectInScreen.height()

        rectView.setBackgroundResource(R.drawable.shape_rect_view_bg)
        if (rectView.visibility != View.VISIBLE) {
            rectView.visibility = View.VISIBLE
        }
        try {
            windowManager.updateViewLayout(rectView, rectParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showEditProgressBar() {
        val loadingProgressBar = lazy {
            rectView.findViewById<ContentLoadingProgressBar>(R.id.loading_progress_bar)
        }
        loadingProgressBar.value.show()
    }

    private fun hideEditProgressBar() {
        val loadingProgressBar = lazy {
            rectView.findViewById<ContentLoadingProgressBar>(R.id.loading_progress_bar)
        }
        loadingProgressBar.value.hide()
    }

    /**
     * Keeps the nodes whose screen bounds contain (cx, cy), then walks them in set order,
     * switching the pick whenever a node's bounds fit inside or equal the current pick. Example: a
     * parent (0,0,1080,400) followed by a child (0,100,500,200), both containing the point, gives
     * the child. A later node not inside the pick is passed over even if it is smaller, so the
     * set's order decides between overlapping siblings.
     */
    @Synchronized
    private fun findNodeByPosition(cx: Int, cy: Int, nodeSet: LinkedHashSet<AccessibilityNodeInfo>): AccessibilityNodeInfo? {
        synchronized(lock) {
            return nodeSet.filter {
                it.getBoundsInScreen(rectInScreen)
                rectInScreen.contains(cx, cy)
            }.let {
                var tempRect: Rect? = null
                var tempNode: AccessibilityNodeInfo? = null
                it.forEach { nodeInfo ->
                    val atomRect = Rect()
                    nodeInfo.getBoundsInScreen(atomRect)
                    if (tempRect == null || tempRect!!.contains(atomRect) || atomRect == tempRect) {
                        tempRect = atomRect
                        tempNode = nodeInfo
                    }
                }
                tempNode
            }
        }
    }

    private fun addContentView(x: Int, y: Int) {
        // Passing true re-reads the preference on each touch down; later update and remove calls
        // in the same gesture reuse the mode cached here.
        when (translationStyle(true)) {
            OVERLAY_MODE_GENERAL -> {
                generalOverlayView.addContentView(x, y)
            }
            OVERLAY_MODE_SIMPLE -> {
                simpleOverlayView.addContentView(x, y)
            }
            OVERLAY_MODE_SPEECH -> {
                speechOverlayView.addContentView(x, y)
            }
        }
    }

    private fun updateContentView(nodeInfo: AccessibilityNodeInfo) {
        val text = nodeInfo.nodeText()
        val packageName = nodeInfo.packageName?.toString().orEmpty()
        val rect = Rect().also { nodeInfo.getBoundsInScreen(it) }
        when (translationStyle()) {
            OVERLAY_MODE_GENERAL -> {
                generalOverlayView.updateContentView(text, packageName, rect)
            }
            OVERLAY_MODE_SIMPLE -> {
                simpleOverlayView.updateContentView(text, packageName, rect)
            }
            OVERLAY_MODE_SPEECH -> {
                speechOverlayView.updateContentView(text, packageName, rect)
            }
        }
    }

    internal fun removeContentView() {
        when (translationStyle()) {
            OVERLAY_MODE_GENERAL -> {
                generalOverlayView.removeContentView()
            }
            OVERLAY_MODE_SIMPLE -> {
                simpleOverlayView.removeContentView()
            }
            OVERLAY_MODE_SPEECH -> {
                speechOverlayView.removeContentView()
            }
        }
    }

    /**
     * Maps "simple" to SIMPLE and "general" to GENERAL; any other stored value gives SPEECH, and a
     * missing preference becomes "simple" in `readTranslationStyleValue`.
     */
    private fun translationStyle(readPrefer: Boolean = false): Int {
        if (readPrefer || currentOverlayStyle == -1) {
            val value = when (readTranslationStyleValue()) {
                "simple" -> OVERLAY_MODE_SIMPLE
                "general" -> OVERLAY_MODE_GENERAL
                else -> OVERLAY_MODE_SPEECH
            }
            currentOverlayStyle = value
        }
        return currentOverlayStyle
    }

    private fun readTranslationStyleValue(): String {
        //when monkey is running, use simple mode.
        if (ActivityManager.isUserAMonkey()) {
            return "simple"
        }
        return KeyValue.get<String>(PREFER_KEY_TRANSLATE_STYLE) ?: "simple"
    }

    /**
     * Reuses the given params if there are any, but always resets position and size to zero and
     * gravity to top-start, so x and y count from the screen's top-left; callers set them
     * afterwards.
     */
    private fun WindowManager.LayoutParams?.overlayParams(): WindowManager.LayoutParams {
        // Application overlay on Android O and above, phone window type below.
        val overlayType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }

        // Not focusable, not touch modal, layout in screen, watch outside touch, hardware accelerated.
        val params = this ?: WindowManager.LayoutParams(overlayType, 17039656,
            PixelFormat.TRANSLUCENT)
        params.x = 0
        params.y = 0
        params.width = 0
        params.height = 0
        params.gravity = (Gravity.TOP or Gravity.START)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = (WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        }
        params.format = (PixelFormat.RGBA_8888)
        return params
    }

    /**
     * Sends the first clipboard item's text to a fixed activity in this package as a PROCESS_TEXT
     * intent. An empty clipboard sends an empty string, and a first item without text sends null.
     */
    internal fun dispatchClip() {
        val clipManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipManager.primaryClip
        val itemCount = clipData?.itemCount ?: 0
        val currentPrimaryText = if (itemCount > 0) {
            clipData?.getItemAt(0)?.text?.toString()
        } else {
            ""
        }
        Intent().apply {
            this.action = Intent.ACTION_PROCESS_TEXT
            `package` = context.packageName
            component = ComponentName(context.packageName,
                "com.cylerex.translate.ui.translateChooseText.TranslateChooseTextActivity")
            putExtra("action_type", 1)
            putExtra(Intent.EXTRA_PROCESS_TEXT, currentPrimaryText)
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The start is attempted only when the activity resolves; otherwise a toast is shown
            // instead.
            val resolveInfo = resolveActivity(context.packageManager)
            if (resolveInfo != null) {
                context.startActivity(this)
            } else {
                Toast.makeText(context.applicationContext, "尚未集成复制翻译", Toast.LENGTH_SHORT).show()
            }

            // The state goes back to light whether or not the activity started.
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
    }

    /**
     * On a configuration change, the overlays are removed and the window moves to the default
     * position for the new configuration before `FloatingManager` is told.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        removeContentView()
        removeRectView()
        context.floatingResetDefaultPosition().apply {
            selfX = x.toFloat()
            selfY = y.toFloat()
        }
        updateViewLayout()
        FloatingManager.onConfigurationChanged(newConfig)
    }

    private fun px2dp(px: Int): Float {
        return px / context.resources.displayMetrics.density + 0.5f
    }

    /**
     * Holds the container weakly so queued messages do not keep it reachable; once it has been
     * collected, incoming messages are dropped.
     */
    internal class LocalHandler(looper: Looper, floatingContainer: FloatingContainer)
        : Handler(looper) {
        private val weakReference = WeakReference(floatingContainer)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            weakReference.get()?.run {
                handleMessage(msg)
            }
        }
    }

    private fun logStartTranslate(text: String, toTarget: String, pkg: String) {
        val intent = Intent("ACTION_EDIT_TEXT_TRANSLATE_START").apply {
            this.putExtra("text", text)
            this.putExtra("target_language", toTarget)
            this.putExtra("package_name", pkg)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    private fun logSuccessTranslate(
        text: String,
        fromLanguage: String,
        toTarget: String,
        pkg: String,
        isCache: Boolean = false
    ) {
        val intent = Intent("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS").apply {
            this.putExtra("text", text)
            // Both languages go into one extra joined as from&&to, for example en&&ja.
            this.putExtra("source_target_language", "${fromLanguage}&&${toTarget}")
            this.putExtra("package_name", pkg)
            this.putExtra("cache", isCache)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    private fun logFailTranslate(text: String, toTarget: String, pkg: String) {
        val intent = Intent("ACTION_EDIT_TEXT_TRANSLATE_ERROR").apply {
            this.putExtra("text", text)
            this.putExtra("target_language", toTarget)
            this.putExtra("package_name", pkg)
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    /**
     * Set during construction; `gestureDetector` reads it lazily on first touch, so this is
     * already set by then.
     */
    internal val onGestureListener = FloatingContainerOnGestureListener(this)

    companion object {
        private const val DETECT_DELAY_MILLIS = 300L
        private const val VELOCITY_TIME_MILLIS = 300
        private const val WHAT_DETECT = 100
        private const val WHAT_RECYCLER = 200
        const val WHAT_TRANSLATE_SUCCESS = 300
        const val WHAT_TRANSLATE_FAILURE = 400
        private const val DELAY_RECYCLER_MILLS = 2000
        // Velocity is computed per VELOCITY_TIME_MILLIS, so this threshold means 80 pixels per 300
        // ms on either axis.
        private const val VELOCITY_DES = 80
        private const val TAG = "Floating"

        // These mode values are derived from the stored style string in `translationStyle`.
        private const val OVERLAY_MODE_GENERAL = 0

        private const val OVERLAY_MODE_SIMPLE = 1

        private const val OVERLAY_MODE_SPEECH = 2
    }
}
