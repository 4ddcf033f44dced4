/*
 * Runs a floating overlay handle as a state-driven window. init wires up event delivery, the state
 * machine, storage and a local broadcast receiver. State changes arrive in onNext as numeric
 * message codes, and each code calls an enter or exit step. Those steps swap the handle's image,
 * background and alpha, and add, resize or remove the shared floatingView in the WindowManager.
 * The window params in floatingParams are mutated in place and reused for every layout update. The
 * last position is persisted through KeyValue under the two coordinate keys.
 */
package com.cylerex.overlay.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cafe.adriel.pufferdb.android.AndroidPufferDB
import com.cylerex.overlay.R
import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.Transfer
import com.cylerex.overlay.data.KeyValue
import com.cylerex.overlay.databinding.LayoutFloatingBinding
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.state.FloatingStateMachine.FloatingState
import com.cylerex.overlay.tools.canDrawOverlays
import com.cylerex.overlay.view.menu.FloatingMenu
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A singleton, so every view, param and receiver below exists once per process and is shared by
 * all callers.
 */
object FloatingManager {
    /**
     * Each lazy member is built on its first access, not in init, so the first state change that
     * touches it pays the construction cost.
     */
    private val floatingHandleView: ImageView by lazy { floatingHandleViewDefault() }
    private val floatingDetectorView: ImageView by lazy { floatingDetectorViewDefault() }
    private val windowManager: WindowManager by lazy { windowManagerDefault() }
    private val floatingParams: WindowManager.LayoutParams by lazy { floatingParamsDefault() }
    private val floatingMenu: FloatingMenu by lazy { floatingMenuDefault() }
    private val multiOverlayView: MultiOverlayView by lazy { multiOverlayViewDefault() }
    /**
     * Delay in milliseconds before the runnables queued by enterLight and enterDark run on the
     * handle's handler.
     */
    private const val MILLIS_DIM = 3000L
    internal val floatingView: FloatingContainer by lazy { floatingViewDefault() }

    /**
     * Reading context or application before init throws UninitializedPropertyAccessException,
     * because this lateinit is set only by init.
     */
    private lateinit var mApplication: Application

    /**
     * Must be called once before anything else here, since context, application and storage all
     * depend on the application captured on the first line.
     */
    fun init(application: Application) {
        mApplication = application

        RxRelay.registerByEventBus(this)

        FloatingStateMachine.setupStateMachine()

        Transfer.init(application)

        // The init task runs asynchronously, so init returns before it finishes, and the rest of
        // this sequence does not wait for it.
        GlobalScope.launch { floatingInitTask() }

        AndroidPufferDB.init(application)

        registerLocalReceiver(application)
    }

    internal val context: Application
        get() = mApplication

    internal val application: Application
        get() = mApplication

    /**
     * Fills the caller's two-element array with the floating view's screen coordinates; nothing is
     * returned.
     */
    internal fun getLocationOnScreen(location: IntArray) {
        return floatingView.getLocationOnScreen(location)
    }

    private fun registerLocalReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BROADCAST_ACTION_FLOATING_OPEN)
        intentFilter.addAction(BROADCAST_ACTION_FLOATING_CLOSE)
        intentFilter.addAction(BROADCAST_ACTION_FLOATING_CLIPBOARD)

        val localReceiver = LocalReceiver()
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(localReceiver, intentFilter)
    }

    /**
     * Maps each broadcast action to the state code onNext also handles: OPEN to 110 (enterLight),
     * CLOSE to 170 (enterInvisible) and CLIPBOARD to 180 (enterCopy). A null intent or any other
     * action is ignored.
     */
    private class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BROADCAST_ACTION_FLOATING_OPEN -> {
                    FloatingStateMachine.sendMessage(110)
                }
                BROADCAST_ACTION_FLOATING_CLOSE -> {
                    FloatingStateMachine.sendMessage(170)
                }
                BROADCAST_ACTION_FLOATING_CLIPBOARD -> {
                    FloatingStateMachine.sendMessage(180)
                }
            }
        }
    }

    @Synchronized
    private fun showFloatingView() {
        // Params are computed on the single background scheduler, and the view is added on the
        // main thread. The attachment check runs only at that later point, so a call made while
        // the view is already shown adds nothing.
        Flowable.fromCallable { showFloatingViewGetParams() }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!isAttachedToWindow) {
                    try {
                        // addView can throw, for example without overlay permission; the exception
                        // is printed, and the scale-in animation is skipped.
                        windowManager.addView(floatingView, it)
                        animShowFloatingView()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, { showFloatingViewDis(it) })

    }

    /**
     * Scales the view from 0 to full size on both axes over 200 ms, so it grows in from its pivot.
     */
    internal fun animShowFloatingView() {
        val scaleX = ObjectAnimator.ofFloat(floatingView, "scaleX", 0F, 1F)
        val scaleY = ObjectAnimator.ofFloat(floatingView, "scaleY", 0F, 1F)
        AnimatorSet().apply {
            duration = 200
            playTogether(scaleX, scaleY)
        }.start()
    }


    @Synchronized
    private fun hideFloatingView() {
        // When the previous state was Idle the view is removed at once without animation; any
        // other prior state goes through the animated hide.
        if (FloatingStateMachine.lastState() == FloatingState.StaticState.IdleState) {
            if (floatingView.isAttachedToWindow) {
                windowManager.removeView(floatingView)
            }
        } else {
            animHideFloatingView()
        }
    }

    private fun animHideFloatingView() {
        if (floatingView.isAttachedToWindow) {
            val duration = 200L
            val scaleX =
                ObjectAnimator.ofFloat(floatingView, "scaleX", floatingView.alpha, 0F)
            val scaleY =
                ObjectAnimator.ofFloat(floatingView, "scaleY", floatingView.alpha, 0F)
            AnimatorSet().apply {
                this.duration = duration
                playTogether(scaleX, scaleY)
                addListener(animHideFloatingViewListener())
            }.start()
        }
    }

    /**
     * True only when the app may draw overlays and the view is currently attached; either alone is
     * not enough.
     */
    fun isFloatingVisible(context: Context): Boolean {
        return canDrawOverlays(context) && floatingView.isAttachedToWindow
    }

    /**
     * Defaults come from the current params, so a caller can pass only the values it wants to
     * change. If the view is not attached, nothing is written, and the values passed are dropped.
     */
    private fun updateFloatingView(
        x: Int = floatingParams.x,
        y: Int = floatingParams.y,
        width: Int = floatingParams.width,
        height: Int = floatingParams.height
    ) {
        if (floatingView.isAttachedToWindow) {
            floatingParams.also {
                it.width = width
                it.height = height
                it.x = x
                it.y = y
                try {
                    windowManager.updateViewLayout(floatingView, floatingParams)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Tests for a parent rather than calling View.isAttachedToWindow, so it answers from the view
     * hierarchy link alone.
     */
    internal val isAttachedToWindow: Boolean
        get() = floatingView.parent != null

    internal fun createFloatingView(context: Context): FloatingContainer {
        val binding = LayoutFloatingBinding.inflate(LayoutInflater.from(context))
        // The cast throws ClassCastException if the layout's root is not a FloatingContainer.
        return binding.root as FloatingContainer
    }

    /**
     * newConfig is ignored; in Idle the edge image is re-chosen, since the screen width it
     * compares against is read afresh.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        if (FloatingStateMachine.currentState() == FloatingState.StaticState.IdleState) {
            idleFloatingImage()
        }
    }

    private fun enterIdle() {
        idleFloatingImage()
        if (!isAttachedToWindow) {
            showFloatingView()
        }
    }

    private fun exitIdle() {

    }

    /**
     * Picks the image for the screen edge nearest the handle. With a width of 1080 the midpoint is
     * 540: x = 600 gives the right image, while x = 540 gives the left one, because the test is
     * strictly greater.
     */
    private fun idleFloatingImage() {
        val p = Point()
        windowManager.defaultDisplay.getSize(p)
        val screenWidth = p.x
        val current = floatingParams.x
        if (current > screenWidth / 2) {
            floatingHandleView.setImageResource(R.drawable.float_state_idle_right)
        } else {
            floatingHandleView.setImageResource(R.drawable.float_state_idle_left)
        }
        // Resource id 0 clears any background, such as the white one set by enterLight or
        // enterHighLight.
        floatingHandleView.setBackgroundResource(0)
    }

    private fun enterLight() {
        floatingHandleView.setImageResource(R.drawable.float_state_static_light)
        floatingHandleView.setBackgroundResource(R.drawable.float_state_white_bg)
        floatingHandleView.scaleType = ImageView.ScaleType.CENTER
        val h = floatingDefaultHeight(context)
        val w = floatingDefaultWidth(context)
        val p = readFloatPosition()
        // Restores the saved or default position at the default size. While detached this has no
        // effect, and showFloatingView supplies its own params.
        updateFloatingView(p.x, p.y, w, h)
        if (!isAttachedToWindow) {
            showFloatingView()
        }
        // The follow-up runnable runs after 3000 ms on the handle's handler, and the visible flag
        // is stored as true.
        floatingHandleView.postDelayed(enterLightRunnable(), MILLIS_DIM)
        floatingSaveVisibleState(context, true)
    }

    private fun exitLight() {

    }

    private fun enterDark() {
        // Halves the handle's opacity; exitDark sets it back to fully opaque.
        floatingHandleView.alpha = 0.5f
        if (!isAttachedToWindow) {
            showFloatingView()
        }
        floatingHandleView.postDelayed(enterDarkRunnable(), MILLIS_DIM)
    }

    private fun exitDark() {
        floatingHandleView.alpha = 1f
    }

    private fun enterDetect() {
        floatingDetectorView.visibility = View.VISIBLE
        floatingDetectorView.setImageResource(R.drawable.float_state_working_detecting)
        // INVISIBLE rather than GONE keeps the handle's layout space while the detector is shown.
        floatingHandleView.visibility = View.INVISIBLE
        // The detector is moved up and left by R.dimen.dp30 in pixels.
        val offset = context.resources.getDimension(R.dimen.dp30).toInt()
        floatingView.detectViewOffset(0 - offset, 0 - offset)
        if (!isAttachedToWindow) {
            showFloatingView()
        }
    }

    private fun exitDetect() {
        floatingDetectorView.visibility = View.INVISIBLE
        floatingHandleView.visibility = View.VISIBLE

    }

    private fun enterFindLocation() {
        floatingHandleView.setImageResource(R.drawable.layer_state_working_find_location)

    }

    private fun enterHighLight() {
        floatingHandleView.setImageResource(R.drawable.float_state_highlight)
        floatingHandleView.setBackgroundResource(R.drawable.float_state_white_bg)
        multiOverlayView.startMultiOverlay()
    }

    private fun exitHighLight() {
        multiOverlayView.stopMultiOverlay()
    }

    /**
     * Hides the view and stores the visible flag as false, the counterpart to enterLight storing
     * true.
     */
    private fun enterInvisible() {
        hideFloatingView()
        floatingSaveVisibleState(context, false)
    }

    private fun enterCopy() {
        floatingHandleView.setImageResource(R.drawable.layer_state_copy)
        // The copy image is shown, and its runnable runs 5000 ms later.
        floatingHandleView.postDelayed(enterCopyRunnable(), (5 * 1000).toLong())

    }

    /**
     * Runs on the main thread, which all the view and WindowManager calls below require. Codes
     * follow a pattern: a multiple of ten enters a state, and the next number exits it. Unknown
     * codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        when (message.what) {
            100 -> {
                enterIdle()
            }
            101 -> {
                exitIdle()
            }
            110 -> {
                enterLight()
            }
            111 -> {
                exitLight()
            }
            120 -> {
                enterDark()
            }
            121 -> {
                exitDark()
            }
            130 -> {
                enterDetect()
            }
            131 -> {
                exitDetect()
            }
            140 -> {
                enterFindLocation()
            }
            150 -> {
                // The handle is hidden before the menu opens, so the two are not shown together.
                hideFloatingView()
                floatingMenu.enterMenu(context)
            }
            151 -> {
                floatingMenu.exitMenu()
            }
            160 -> {
                enterHighLight()
            }
            161 -> {
                exitHighLight()
            }
            170 -> {
                enterInvisible()
            }
            180 -> {
                enterCopy()
            }
        }
    }

    /**
     * Actions accepted by LocalReceiver; they must match exactly what senders put in the intent.
     */
    const val BROADCAST_ACTION_FLOATING_OPEN =
        "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"
    const val BROADCAST_ACTION_FLOATING_CLOSE =
        "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE"
    const val BROADCAST_ACTION_FLOATING_CLIPBOARD =
        "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD"

    const val PREFER_KEY_FLOATING_INIT_X = "floating_init_x"
    const val PREFER_KEY_FLOATING_INIT_Y = "floating_init_y"

    const val PREFER_KEY_FLOATING_VISIBLE = "floating_visible"
    const val PREFER_NAME = "Floating"

    internal fun saveFloatPosition(x: Int, y: Int) {
        // Positions are not persisted during monkey test runs
        if (ActivityManager.isUserAMonkey()) return
        KeyValue.put(PREFER_KEY_FLOATING_INIT_X, x)
        KeyValue.put(PREFER_KEY_FLOATING_INIT_Y, y)
    }

    internal fun readFloatPosition(): Point {
        // Missing values read as -1. If either coordinate is -1, both come from the default point:
        // a saved x of 200 with no saved y still yields the default x. A genuinely saved -1 is
        // also treated as missing.
        var x = KeyValue.get(PREFER_KEY_FLOATING_INIT_X, -1) ?: -1
        var y = KeyValue.get(PREFER_KEY_FLOATING_INIT_Y, -1) ?: -1
        if (x == -1 || y == -1) {
            val defaultPoint = floatingDefaultPoint(context)
            x = defaultPoint.x
            y = defaultPoint.y
        }
        return Point(x, y)
    }

}
