/*
 * Drives a single overlay button through the states of FloatingStateMachine. Local broadcasts
 * become state-machine messages, and state changes come back as EventBus Message events to onNext,
 * which dispatches them to enter and exit functions. Those functions swap the handle and detector
 * images and attach, move, fade or remove one lazily inflated FloatingContainer in the
 * WindowManager. Some of them also post timed follow-up messages. init must run first, because
 * every lazy view, the window manager and the layout params read mApplication.
 */
package com.cylerex.overlay.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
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
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.Transfer
import com.cylerex.overlay.databinding.LayoutFloatingBinding
import com.cylerex.overlay.service.AccessService
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.tools.canDrawOverlays
import com.cylerex.overlay.view.menu.FloatingMenu
import com.cylerex.translate.kv.KeyValue
import com.tapla.textspeech.TextSpeech
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object FloatingManager {
    const val BROADCAST_ACTION_FLOATING_OPEN = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"
    const val BROADCAST_ACTION_FLOATING_CLOSE = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE"
    const val BROADCAST_ACTION_FLOATING_CLIPBOARD = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD"

    const val BROADCAST_ACTION_ACCESS_SHOW = "com.cylerex.overlay.BROADCAST_ACTION_ACCESS_SHOW"
    const val BROADCAST_ACTION_ACCESS_CLICK = "com.cylerex.overlay.BROADCAST_ACTION_ACCESS_CLICK"

    /**
     * Delay after entering light before dark is requested, and again after entering dark before
     * idle is requested, so an untouched handle reaches idle after about 6000 ms.
     */
    private const val MILLIS_DIM: Long = 3000L

    const val PART = "part"
    const val WHOLE = "whole"
    const val FROM = "from"

    const val PREFER_NAME: String = "Floating"
    const val PREFER_KEY_FLOATING_INIT_X: String = "floating_init_x"
    const val PREFER_KEY_FLOATING_INIT_Y: String = "floating_init_y"

    const val PREFER_KEY_FLOATING_VISIBLE: String = "floating_visible"

    /**
     * Set only by init; touching context, application or any lazy property below before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mApplication: Application

    private val context: Application get() = mApplication
    private val application: Application get() = mApplication
    /**
     * One container for the whole process; whether it is in the window is tracked by
     * isAttachedToWindow plus the R.id.id_floating tag set in showFloatingView.
     */
    private val floatingView: FloatingContainer by lazy {
        createFloatingView(context)
    }
    private val floatingHandleView: ImageView by lazy {
        floatingView.binding.handleView
    }
    private val floatingDetectorView: ImageView by lazy {
        floatingView.binding.detectorView
    }
    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }
    /**
     * This one params object is handed to addView and later mutated in place by
     * updateFloatingView, so it always holds the last position and size applied.
     */
    private val floatingParams: WindowManager.LayoutParams by lazy {
        floatingDefaultLayoutParams(context)
    }
    private val floatingMenu: FloatingMenu by lazy { FloatingMenu(context) }
    private val multiOverlayView: MultiOverlayView by lazy { MultiOverlayView(context) }

    /**
     * Fills the first two slots of intArray with the container's on-screen x and y.
     */
    internal fun getLocationOnScreen(intArray: IntArray) {
        floatingView.getLocationOnScreen(intArray)
    }

    /**
     * Registers this object as the EventBus subscriber for onNext, sets up the state machine, and
     * starts the collaborating modules. The RxJava error handler logs undeliverable errors instead
     * of letting the default handler rethrow them on the thread.
     */
    fun init(application: Application) {
        mApplication = application
        RxRelay.registerByEventBus(this)
        FloatingStateMachine.setupStateMachine()
        Transfer.init(application)
        TextSpeech.init(application)
        registerLocalReceiver(application)
        RxJavaPlugins.setErrorHandler { error -> Log.d("cjslog", "rx java plugins error", error) }
    }

    /**
     * Refreshes the idle image only when neither language is English and the machine is in a
     * StaticState. For example, ("fr", "de") refreshes, while ("en", "de") does nothing; the
     * refresh runs on the main thread via MainScope.
     */
    fun changeLanguage(textLanguage: String?, editLanguage: String?) {
        if (textLanguage != Locale.ENGLISH.language && editLanguage != Locale.ENGLISH.language) {
            if (FloatingStateMachine.currentState() is FloatingStateMachine.FloatingState.StaticState) {
                MainScope().launch { idleFloatingImage() }
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process reach
     * the receiver.
     */
    private fun registerLocalReceiver(context: Context) {
        val localFilter = IntentFilter().apply {
            addAction(BROADCAST_ACTION_FLOATING_OPEN)
            addAction(BROADCAST_ACTION_FLOATING_CLOSE)
            addAction(BROADCAST_ACTION_FLOATING_CLIPBOARD)
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(LocalReceiver(), localFilter)
    }

    /**
     * Maps each of the three actions to one state-machine message; a null intent or any other
     * action is ignored.
     */
    private class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BROADCAST_ACTION_FLOATING_OPEN -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                }
                BROADCAST_ACTION_FLOATING_CLOSE -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_INVISIBLE_ENTER)
                }
                BROADCAST_ACTION_FLOATING_CLIPBOARD -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_COPY_ENTER)
                }
            }
        }
    }

    @Synchronized
    private fun showFloatingView() {
        val getParams = { floatingParams }
        // attaches the floating view once, then fades it in
        val subscribe = { params: WindowManager.LayoutParams ->
            if (!floatingView.isAttachedToWindow && floatingView.getTag(R.id.id_floating) == null) {
                floatingView.setTag(R.id.id_floating, true)
                windowManager.addView(floatingView, params)
                animShowFloatingView()
            }
        }
        Flowable.fromCallable(getParams).subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                subscribe,
                { it.printStackTrace() },
            )
    }

    /**
     * Fades from the current alpha to 1.0 over 200 ms, so a view left partly faded by a hide
     * resumes from where it was.
     */
    private fun animShowFloatingView() {
        val animDuration: Long = 200
        val viewAlphaAnimator = ObjectAnimator.ofFloat(
            /* target = */ floatingView,
            /* propertyName = */ "alpha",
            /* ...values = */ floatingView.alpha, 1.0f,
        ).apply {
            duration = animDuration
        }
        viewAlphaAnimator.start()
    }

    @Synchronized
    private fun hideFloatingView() {
        // Coming from IdleState, the view is removed at once without a fade; from any other last
        // state it fades out first. Clearing the tag in both paths lets showFloatingView add it
        // again.
        val state = FloatingStateMachine.lastState()
        if (state is FloatingStateMachine.FloatingState.StaticState.IdleState) {
            if (floatingView.isAttachedToWindow) {
                windowManager.removeView(floatingView)
                floatingView.setTag(R.id.id_floating, null)
            }
        } else {
            animHideFloatingView()
        }
    }

    /**
     * Does nothing when the view is not attached. The end listener checks attachment again, since
     * the view may already have been removed during the 200 ms fade.
     */
    private fun animHideFloatingView() {
        if (floatingView.isAttachedToWindow) {
            val animDuration: Long = 200
            val viewAlphaAnimator = ObjectAnimator.ofFloat(
                /* target = */ floatingView,
                /* propertyName = */ "alpha",
                /* ...values = */ floatingView.alpha, 0.0f,
            )
            // removes the view from the window once the fade-out has finished
            val listener = object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (floatingView.isAttachedToWindow) {
                        windowManager.removeView(floatingView)
                        floatingView.setTag(R.id.id_floating, null)
                    }
                }
            }
            viewAlphaAnimator.addListener(listener)
            viewAlphaAnimator.duration = animDuration
            viewAlphaAnimator.start()
        }
    }

    /**
     * True only when overlay permission is granted and the container is currently in the window.
     */
    fun isFloatingVisible(context: Context): Boolean {
        return canDrawOverlays(context) && floatingView.isAttachedToWindow
    }

    /**
     * Omitted arguments keep the current params values. When the view is not attached, nothing is
     * written, so floatingParams stays unchanged too.
     */
    private fun updateFloatingView(
        x: Int = floatingParams.x,
        y: Int = floatingParams.y,
        width: Int = floatingParams.width,
        height: Int = floatingParams.height,
    ) {
        if (floatingView.isAttachedToWindow) {
            floatingParams.also {
                it.width = width
                it.height = height
                it.x = x
                it.y = y
            }
            // A failure in updateViewLayout is printed and not rethrown, so callers continue.
            try {
                windowManager.updateViewLayout(floatingView, floatingParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    internal fun isAttachedToWindow(): Boolean = floatingView.isAttachedToWindow

    /**
     * Inflated without a parent; the binding root is the FloatingContainer used everywhere else.
     */
    private fun createFloatingView(context: Context): FloatingContainer {
        val binding: LayoutFloatingBinding = LayoutFloatingBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    /**
     * Only in IdleState is the image re-chosen, since a rotation changes the screen width that
     * decides between the left and right idle images.
     */
    fun onConfigurationChanged(newConfig: Configuration?) {
        if (FloatingStateMachine.currentState() is FloatingStateMachine.FloatingState.StaticState.IdleState) {
            idleFloatingImage()
        }
    }

    private fun enterIdle() {
        idleFloatingImage()
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
    }
    private fun exitIdle() {
        // do nothing.
    }

    /**
     * Picks the image by which half of the screen x lies in. With a width of 1080, halfWidth is
     * 540; x = 600 gives the right image, and x = 540 gives the left one. Background resource 0
     * clears any background.
     */
    private fun idleFloatingImage() {
        val screenSize = Point().apply {
            windowManager.defaultDisplay.getSize(this)
        }
        val halfWidth = screenSize.x / 2
        floatingHandleView.setImageResource(
            if (floatingParams.x > halfWidth) R.drawable.float_state_idle_right
            else R.drawable.float_state_idle_left
        )
        floatingHandleView.setBackgroundResource(0)
    }

    /**
     * Uses the grammar variant when grammar check is on, centres the image, and moves and resizes
     * to the stored position with default size. It then shows the view, schedules dark after
     * MILLIS_DIM and persists visible = true.
     */
    private fun enterLight() {
        if (FloatingStateMachine.grammarCheckEnable) {
            floatingHandleView.setImageResource(R.drawable.float_state_static_grammar_light)
        } else {
            floatingHandleView.setImageResource(R.drawable.float_state_static_light)
        }
        floatingHandleView.scaleType = ImageView.ScaleType.CENTER
        val width = floatingDefaultWidth(context)
        val height = floatingDefaultHeight(context)
        val point = readFloatPosition()
        updateFloatingView(point.x, point.y, width, height)
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
        floatingHandleView.postDelayed({ enterLightPostDelayed() }, MILLIS_DIM)
        floatingSaveVisibleState(context, true)
    }

    private fun enterLightPostDelayed() {
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_DARK_ENTER)
    }

    private fun exitLight() {
        // do nothing.
    }

    /**
     * Only the handle is dimmed to 0.5, not the container; exitDark restores 1.0 so later states
     * start opaque. Idle is requested MILLIS_DIM later.
     */
    private fun enterDark() {
        floatingHandleView.alpha = 0.5f
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
        floatingHandleView.postDelayed({
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_IDLE_ENTER)
        }, MILLIS_DIM)
    }

    private fun exitDark() {
        floatingHandleView.alpha = 1.0f
    }

    /**
     * Swaps the handle for the detector view while detecting; exitDetect reverses it. INVISIBLE
     * keeps the handle's layout space, so the container size does not change.
     */
    private fun enterDetect() {
        floatingDetectorView.visibility = View.VISIBLE
        if (FloatingStateMachine.grammarCheckEnable) {
            floatingDetectorView.setImageResource(R.drawable.float_state_working_grammar_detecting)
        } else {
            floatingDetectorView.setImageResource(R.drawable.float_state_working_detecting)
        }
        floatingHandleView.visibility = View.INVISIBLE
        if (!isAttachedToWindow()) {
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

    /**
     * Entering asks AccessService to start multi-node work; exiting stops the multi overlay,
     * creating MultiOverlayView on first use.
     */
    private fun enterHighLight() {
        floatingHandleView.setImageResource(R.drawable.float_state_highlight)
        AccessService.startServiceForStartMultiNodes(context)
    }

    private fun exitHighLight() {
        multiOverlayView.stopMultiOverlay()
    }

    /**
     * Returns to light after 5000 ms, but only if the machine is still in CopyState at that
     * moment.
     */
    private fun enterCopy() {
        floatingHandleView.setImageResource(R.drawable.layer_state_copy)
        floatingHandleView.postDelayed({
            if (FloatingStateMachine.currentState() is FloatingStateMachine.FloatingState.CopyState) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
        }, 5000)
    }

    /**
     * Hides the button, with or without a fade per hideFloatingView, and records visible = false.
     */
    private fun enterInvisible() {
        hideFloatingView()
        floatingSaveVisibleState(context, false)
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, as the view calls need. Message.what
     * values not listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        when (message.what) {
            RxRelay.EVENT_IDLE_ENTER -> enterIdle()
            RxRelay.EVENT_IDLE_EXIT -> exitIdle()
            RxRelay.EVENT_LIGHT_ENTER -> enterLight()
            RxRelay.EVENT_LIGHT_EXIT -> exitLight()
            RxRelay.EVENT_DARK_ENTER -> enterDark()
            RxRelay.EVENT_DARK_EXIT -> exitDark()
            RxRelay.EVENT_DETECT_ENTER -> enterDetect()
            RxRelay.EVENT_DETECT_EXIT -> exitDetect()
            RxRelay.EVENT_FIND_LOCATION_ENTER -> enterFindLocation()
            // The button is hidden while the menu is shown, and the menu opens at the stored
            // position rather than the current params.
            RxRelay.EVENT_MENU_ENTER -> {
                hideFloatingView()
                val point = readFloatPosition()
                floatingMenu.enterMenu(context, point)
            }
            RxRelay.EVENT_MENU_EXIT -> floatingMenu.exitMenu()
            RxRelay.EVENT_HIGHLIGHT_ENTER -> enterHighLight()
            RxRelay.EVENT_HIGHLIGHT_EXIT -> exitHighLight()
            RxRelay.EVENT_COPY_ENTER -> enterCopy()
            RxRelay.EVENT_INVISIBLE_ENTER -> enterInvisible()
        }
    }

    private fun saveFloatPosition(x: Int, y: Int) {
        // Positions are not saved while the UI is driven by the monkey test tool.
        if (ActivityManager.isUserAMonkey()) {
            return
        }
        KeyValue.put(PREFER_KEY_FLOATING_INIT_X, x)
        KeyValue.put(PREFER_KEY_FLOATING_INIT_Y, y)
    }

    /**
     * -1 is the "not stored" marker; if either coordinate is missing, both come from
     * floatingDefaultPoint. For example, a stored x of 100 with no y yields the default x and y.
     */
    private fun readFloatPosition(): Point {
        var x = KeyValue.get(PREFER_KEY_FLOATING_INIT_X, -1) ?: -1
        var y = KeyValue.get(PREFER_KEY_FLOATING_INIT_Y, -1) ?: -1
        if (x == -1 || y == -1) {
            floatingDefaultPoint(context).run {
                x = this.x
                y = this.y
            }
        }
        return Point(x, y)
    }
}
