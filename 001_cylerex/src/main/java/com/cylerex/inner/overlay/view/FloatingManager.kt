/*
 * Drives a single floating overlay window and moves it through display states.
 * FloatingStateMachine is the hub: local broadcasts sent by the helpers at the bottom (open,
 * close, showClipboardFloating) become state-machine messages, and onNext receives EventBus
 * Message codes that it maps to the enter and exit methods. Those methods change the handle image,
 * alpha, size and attachment of one lazily inflated view. init must run before anything else,
 * because the context getter and every lazy view read mApplication. The last position and
 * visibility are kept in KeyValue shared preferences, with floatingDefaultPoint as the fallback.
 */
package com.cylerex.inner.overlay.view

import android.annotation.SuppressLint
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Build
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.stopDetectText
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.R.dimen
import com.cylerex.inner.overlay.R.drawable
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.Transfer
import com.cylerex.inner.overlay.databinding.GtLayoutFloatingBinding
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.tools.TextSpeech
import com.cylerex.inner.overlay.tools.canDrawOverlays
import com.cylerex.inner.overlay.translate.cancelMultiTranslate
import com.cylerex.inner.overlay.view.menu.FloatingMenu
import com.cylerex.inner.overlay.view.menu.getScreenHeight
import com.cylerex.inner.overlay.view.menu.getScreenWidth
import com.cylerex.inner.overlay.view.menu.isLandscape
import com.cylerex.inner.overlay.view.menu.sendAction
import com.cylerex.translate.kv.KeyValue
import com.cylerex.translate.language.R.style
import com.zaz.translate.app.logEvent
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The object holds the Application and inflated views in static fields for the whole process
 * lifetime, so the lint check for static context fields is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object FloatingManager {
    /**
     * Set only by init; any read before that throws UninitializedPropertyAccessException,
     * including reads made through the lazy view properties below.
     */
    private lateinit var mApplication: Application
    internal val context: Application
        get() = mApplication
    val application:Application get() = mApplication
    /**
     * Reading this forces the lazy binding to inflate if it has not been created yet.
     */
    val floatingViewContext: Context? get() = floatingView.context
    /**
     * 初始化FloatingManager
     * @param application Application 上下文
     */
    fun init(application: Application){
        // Must be assigned first, because the state-machine setup and receivers can reach lazy
        // properties that read mApplication.
        mApplication = application
        // Registers the object with EventBus so that onNext starts receiving state events.
        RxRelay.registerByEventBus(this)
        FloatingStateMachine.setupStateMachine()
        Transfer.init(application)
        TextSpeech.init(application)
        // In-app actions arrive through LocalBroadcastManager, while the system receiver only
        // listens for ACTION_CLOSE_SYSTEM_DIALOGS.
        registerLocalReceiver(application)
        application.registerSystemReceiver()
    }
    fun setMediaProjectionList(packageNames: Collection<String>){
        // Replaces the whole set rather than appending; because the backing collection is a set,
        // duplicate package names collapse to one entry.
        mediaProjectionPackageList.clear()
        mediaProjectionPackageList.addAll(packageNames)
    }
    fun mediaProjectionPackageList(): Set<String>{
        // Returns the live mutable set typed as read-only, so a later setMediaProjectionList call
        // changes what earlier callers see.
        return mediaProjectionPackageList
    }
    fun getLocationOnScreen(intArray: IntArray) {
        floatingView.getLocationOnScreen(intArray)
    }
    /**
     * 注册本地广播接收器
     * @param context Context
     */
    private fun registerLocalReceiver(context: Context){
        // The filter must list every action LocalReceiver.onReceive switches on; an action left
        // out here never reaches the receiver.
        val filter = IntentFilter()
        filter.addAction(BROADCAST_ACTION_FLOATING_OPEN)
        filter.addAction(BROADCAST_ACTION_FLOATING_CLOSE)
        filter.addAction(BROADCAST_ACTION_FLOATING_CLIPBOARD)
        filter.addAction("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
        filter.addAction(BROADCAST_ACTION_FLOATING_VISIBILITY)
        filter.addAction("action_broadcast_copy_state_click")
        LocalBroadcastManager.getInstance(context).registerReceiver(LocalReceiver(), filter)
    }

    /**
     * Runs on the main thread because every branch touches views or WindowManager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message){
        // A what code with no branch here is ignored; for example, there are no exit handlers for
        // find-location, invisible or copy.
        when(message.what){
            RxRelay.EVENT_IDLE_ENTER -> {
                enterIdle()
            }
            RxRelay.EVENT_IDLE_EXIT -> {
                exitIdle()
            }
            RxRelay.EVENT_LIGHT_ENTER -> {
                enterLight()
            }
            RxRelay.EVENT_LIGHT_EXIT -> {
                exitLight()
            }
            RxRelay.EVENT_DARK_ENTER -> {
                enterDark()
            }
            RxRelay.EVENT_DARK_EXIT -> {
                exitDark()
            }
            RxRelay.EVENT_DETECT_ENTER -> {
                enterDetect()
            }
            RxRelay.EVENT_DETECT_EXIT -> {
                exitDetect()
            }
            RxRelay.EVENT_FIND_LOCATION_ENTER -> {
                enterFindLocation()
            }
            RxRelay.EVENT_MENU_ENTER -> {
                enterMenu()
            }
            RxRelay.EVENT_MENU_EXIT -> {
                exitMenu()
            }
            RxRelay.EVENT_HIGHLIGHT_ENTER -> {
                enterHighLight()
            }
            RxRelay.EVENT_HIGHLIGHT_EXIT -> {
                exitHighLight()
            }
            RxRelay.EVENT_INVISIBLE_ENTER -> {
                enterInvisible()
            }
            RxRelay.EVENT_COPY_ENTER -> {
                enterCopy()
            }
        }
    }


    /**
     * The value from FloatingManagerShowParams is computed on RxJava's single background scheduler
     * and handed to ShowFloatingViewSubscriber on the main thread. An error is only printed, so
     * the view simply stays unshown.
     */
    @Synchronized private fun showFloatingView(){
        val getParams=FloatingManagerShowParams
        val subscriber=ShowFloatingViewSubscriber

            Flowable.fromCallable(getParams)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    subscriber(it)
                }, {
                    it.printStackTrace()
                })

    }

    internal fun animShowFloatingView(){
        // Scales the view in both axes from 0 to 1 together over 200 ms.
        val scaleX=ObjectAnimator.ofFloat(floatingView, "scaleX", 0f, 1f)
        val scaleY=ObjectAnimator.ofFloat(floatingView, "scaleY", 0f,1f)
        val animatorSet: AnimatorSet = AnimatorSet()
        animatorSet.duration=200L
        animatorSet.playTogether(scaleX,scaleY)
        animatorSet.start()
    }

    @Synchronized private fun removeFloatingView(){
        val currentFloatingState = FloatingStateMachine.lastState()
        // In IdleState the view is removed at once, and only if it is attached, because
        // WindowManager.removeView throws for a view it does not hold; in any other state it is
        // scaled down through animHideFloatingView instead.
        if (currentFloatingState==FloatingStateMachine.FloatingState.StaticState.IdleState){
            if (floatingView.isAttachedToWindow){
                windowManager.removeView(floatingView)
            }
        }else {
            animHideFloatingView()
        }
    }

    private fun floatingViewVisible(visible:Boolean){
        // Besides toggling visibility, this clears any loading spinner and restores clickability
        // left by autoShowAndHideFloatingLoading.
        floatingView.visibility =
            if (visible) View.VISIBLE else View.GONE
        floatingBinding.loading.visibility = View.GONE
        floatingBinding.root.isClickable = true
    }

    internal suspend fun autoShowAndHideFloatingLoading(){
        // Does nothing while the app's own process is in the foreground. Otherwise it waits 200
        // ms, then shows the loading view and blocks clicks for 2000 ms, so the whole sequence
        // lasts about 2.2 s.
        if (context.isForeground()){
            return
        }
        delay(200)
        floatingBinding.loading.visibility = View.VISIBLE
        floatingBinding.root.isClickable = false
        delay(2000)
        floatingBinding.loading.visibility = View.GONE
        floatingBinding.root.isClickable = true
    }

    private fun animHideFloatingView(){
        // Animates only when the view is attached; the listener is attached to the animator set,
        // so it observes the end of the hide animation.
        if (floatingView.isAttachedToWindow){
            val animDuration=200L
            val scaleX=ObjectAnimator.ofFloat(floatingView, "scaleX", floatingView.alpha, 0f)
            val scaleY=ObjectAnimator.ofFloat(floatingView, "scaleY", floatingView.alpha,0f)
            val listener=FloatingManagerAnimHideListener()

            val animatorSet: AnimatorSet = AnimatorSet()
            animatorSet.duration=animDuration
            animatorSet.playTogether(scaleX,scaleY)
            animatorSet.addListener(listener)
            animatorSet.start()
        }

    }
    suspend fun isFloatingVisible(context: Context):Boolean{
        // Returns false before init without touching the lazy view, so calling it early cannot
        // trigger inflation or throw. It is true only when overlay permission is granted and the
        // view is attached.
        return if (this::mApplication.isInitialized){
            context.canDrawOverlays()&&floatingView.isAttachedToWindow
        }else false
    }


    /**
     * 更新floatingView的大小以及位置
     * @param x Int x轴
     * @param y Int y轴
     * @param width Int 宽
     * @param height Int 高
     */
    private fun updateFloatingView(
        x: Int = floatingParams.x,
        y: Int = floatingParams.y,
        width :Int = floatingParams.width,
        height:Int = floatingParams.height){
        // When the view is detached, floatingParams is left unchanged too, so the requested size
        // and position are dropped rather than stored for later.
        if (floatingView.isAttachedToWindow){
            floatingParams.apply {
                this.width    = width
                this.height   = height
                this.x        = x
                this.y        = y
            }
            // A failure from updateViewLayout is printed and swallowed, so callers never see it.
            try {
                windowManager.updateViewLayout(floatingView,floatingParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun isAttachedToWindow():Boolean{
        return floatingView.parent!=null
    }

    private fun createFloatingView(context: Context): FloatingContainer {
        val ctw = ContextThemeWrapper(context, style.Theme_MaterialComponents)
        val floatingBinding = GtLayoutFloatingBinding.inflate(LayoutInflater.from(ctw))
        return floatingBinding.root
    }

    internal fun Context.createFloatingBinding():GtLayoutFloatingBinding{
        // The Material Components theme is wrapped around the Application context so that Material
        // widgets in the layout can inflate outside an activity.
        val themeWrapper = ContextThemeWrapper(this, style.Theme_MaterialComponents)
        return GtLayoutFloatingBinding.inflate(LayoutInflater.from(themeWrapper))
    }

    fun onConfigurationChanged(newConfig: Configuration?) {
        // Only the idle image depends on the screen width, so only IdleState is redrawn; newConfig
        // is not read.
        if (FloatingStateMachine.currentState() == FloatingStateMachine.FloatingState.StaticState.IdleState){
            idleFloatingImage()
        }
    }

    private fun enterIdle() {
        // The side-facing image is set before the view is shown, so it never appears with the
        // previous state's image.
        idleFloatingImage()
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
    }

    private fun exitIdle() {

    }

    private fun idleFloatingImage() {
        val screenWidth = context.getScreenWidth()
        val isLandscape = context.isLandscape()
        val floatX = floatingParams.x
        // Chooses the image by which half of the screen the window's x falls in. With a width of
        // 1080, x=700 is greater than 540 and gives the right image, while x=540 gives the left
        // one because the comparison is strict.
        val resId = if (floatX>screenWidth/2){
            drawable.float_state_idle_right
        }else {
            drawable.float_state_idle_left
        }
        floatingHandleView.setImageResource(resId)
        // A resource id of 0 clears any background left by earlier states.
        floatingHandleView.setBackgroundResource(0)
    }

    private fun enterLight() {
        // Light restores the default 68dp square size at the saved or default position, shows the
        // view if it is detached, and records visible=true.
        floatingHandleView.setImageResource(drawable.float_state_static_light)
        floatingHandleView.scaleType = ImageView.ScaleType.CENTER
        val defaultHeight = context.floatingDefaultHeight()
        val defaultWidth = context.floatingDefaultWidth()
        val floatingPosition = readFloatPosition()
        updateFloatingView(floatingPosition.x,floatingPosition.y,defaultWidth,defaultHeight)
        if (!isAttachedToWindow()) {
            showFloatingView()
            floatingViewVisible(true)
        }
        // After MILLIS_DIM the callback sends WHAT_DARK_ENTER whatever the state is by then;
        // whether that message has any effect is decided by FloatingStateMachine.
        floatingHandleView.postDelayed({
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_DARK_ENTER)
        }, MILLIS_DIM)
        context.floatingSaveVisibleState(true)
    }

    private fun exitLight() {

    }

    private fun enterDark() {
        // Dark halves the handle's opacity and requests Idle after another MILLIS_DIM. A view
        // opened in Light therefore dims at 3 s and goes idle at 6 s.
        floatingHandleView.alpha = 0.5f
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
        floatingHandleView.postDelayed({
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_IDLE_ENTER)
        }, MILLIS_DIM)
    }

    private fun exitDark() {
        // Restores the full opacity that enterDark lowered.
        floatingHandleView.alpha = 1.0f
    }

    private fun enterDetect() {
        // The detector image replaces the handle. The handle is made INVISIBLE rather than GONE,
        // so it keeps its layout space.
        floatingDetectorView.visibility = View.VISIBLE
        floatingDetectorView.setImageResource(drawable.float_state_working_detecting)
        floatingHandleView.visibility = View.INVISIBLE
        val dimension = context.resources.getDimension(dimen.dp30).toInt()
        // Passes minus dp30 for both axes to detectViewOffset.
        floatingView.detectViewOffset(0-dimension,0-dimension)
        if (!isAttachedToWindow()) {
            showFloatingView()
        }
    }

    private fun exitDetect() {
        floatingDetectorView.visibility = View.INVISIBLE
        floatingHandleView.visibility = View.VISIBLE
        // Leaving detection also tells the media-projection side to stop detecting text.
        context.stopDetectText()
    }

    private fun enterFindLocation() {
        floatingHandleView.setImageResource(drawable.float_state_working_find_location)
    }

    private fun enterHighLight() {
        // The handle is dimmed to 0.3 while the multi-item overlay runs; exitHighLight sets it
        // back to 1.0.
        floatingHandleView.setImageResource(drawable.float_state_highlight)
        floatingHandleView.alpha = 0.3f
        multiOverlayView.startMultiOverlay()
    }

    private fun exitHighLight() {
        floatingHandleView.alpha = 1.0f
        // BROADCAST_ACTION_FLOATING_EXIT_MULTI is not in LocalReceiver's filter, so only other
        // receivers can act on this broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_EXIT_MULTI))
    }

    private fun enterInvisible() {
        // The view is removed first, and then visible=false is persisted.
        removeFloatingView()
        context.floatingSaveVisibleState(false)
    }

    private fun enterCopy() {
        floatingHandleView.setImageResource(drawable.float_state_static_clipboard)
        // After 5000 ms the view returns to Light only if it is still in CopyState, so any state
        // change in the meantime cancels the return.
        floatingHandleView.postDelayed({
            if (FloatingStateMachine.currentState() == FloatingStateMachine.FloatingState.CopyState){
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
        }, 5000)
    }

    private fun enterMenu() {
        // Menu changes are launched on the shared scope on the main dispatcher, which allows
        // FloatingMenu to suspend.
        scope.launch(Dispatchers.Main) {
            floatingMenu.enterMenu(context)
        }
    }

    private fun exitMenu(){
        scope.launch(Dispatchers.Main) {
            floatingMenu.exitMenu()
        }
    }

    internal fun saveFloatPosition(x: Int, y: Int) {
        // Nothing is written during a monkey test run. x and y are stored through separate edits,
        // each applied on its own.
        if (!ActivityManager.isUserAMonkey()){

            KeyValue.defaultSharedPrefer()?.edit().also {
                it?.putInt(PREFER_KEY_FLOATING_INIT_X, x)?.apply()
            }
        }

        if (!ActivityManager.isUserAMonkey()){

            KeyValue.defaultSharedPrefer()?.edit().also {
                it?.putInt(PREFER_KEY_FLOATING_INIT_Y, y)?.apply()
            }
        }

    }

    internal fun readFloatPosition(): Point {
        // -1 marks a missing value, and a monkey run always reads -1.
        var x = if (!ActivityManager.isUserAMonkey()){

            KeyValue.defaultSharedPrefer()?.getInt(PREFER_KEY_FLOATING_INIT_X, -1) ?: -1
        }else -1
        var y = if (!ActivityManager.isUserAMonkey()){

            KeyValue.defaultSharedPrefer()?.getInt(PREFER_KEY_FLOATING_INIT_Y, -1) ?: -1
        }else -1
        // If either coordinate is missing, both are replaced by the default point, so a half-saved
        // pair never mixes sources. A saved coordinate of exactly -1 is also treated as missing.
        if (x==-1||y==-1){
            val defaultPosition = context.floatingDefaultPoint()
            x = defaultPosition.x
            y = defaultPosition.y
        }
        return Point(x,y)
    }

    class LocalReceiver : BroadcastReceiver(){
        /**
         * Maps local actions to state-machine messages. FINISH_MULTI returns to Light only from
         * HighLightState. VISIBILITY hides the view when the extra is absent, because the default
         * is false. A copy click runs dispatchClip on the shared scope.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                BROADCAST_ACTION_FLOATING_OPEN -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                }
                BROADCAST_ACTION_FLOATING_CLOSE -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_INVISIBLE_ENTER)
                }
                BROADCAST_ACTION_FLOATING_CLIPBOARD -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_COPY_ENTER)
                }
                "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI" ->{
                    if (FloatingStateMachine.currentState() == FloatingStateMachine.FloatingState.HighLightState){
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                    }
                }
                BROADCAST_ACTION_FLOATING_VISIBILITY -> {
                    floatingViewVisible(intent.getBooleanExtra(EXTRA_VISIBILITY, false))
                }
                "action_broadcast_copy_state_click"->{
                    scope.launch {
                        floatingView.dispatchClip()
                    }
                }
            }
        }
    }

    private fun Context.registerSystemReceiver(){
        // On ACTION_CLOSE_SYSTEM_DIALOGS, for example when the user presses Home or opens Recents,
        // any running multi-translate is cancelled.
        registerReceiver(SystemReceiver(), IntentFilter().also {
            it.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        })
    }

    private class SystemReceiver: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    context?.cancelMultiTranslate()
                }
            }
        }
    }
    /**
     * These action strings match the literals used by open, close and showClipboardFloating below;
     * changing one side alone breaks delivery.
     */
    const val BROADCAST_ACTION_FLOATING_OPEN = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"
    const val BROADCAST_ACTION_FLOATING_CLOSE = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE"
    const val BROADCAST_ACTION_FLOATING_VISIBILITY = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_VISIBILITY"
    const val EXTRA_VISIBILITY = "extra_visibility"
    const val BROADCAST_ACTION_FLOATING_CLIPBOARD = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD"
    const val BROADCAST_ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

    private val mediaProjectionPackageList: MutableSet<String> by lazy {
        mutableSetOf()
    }
    /**
     * The binding is inflated on first access of any view property below, so init must already
     * have run.
     */
    internal val floatingBinding: GtLayoutFloatingBinding by lazy { mApplication.createFloatingBinding() }
    // is float message stream scheduler.
    private val scope: CoroutineScope by lazy { MainScopeProvider() }
    // floating window manager.
    internal val windowManager: WindowManager by lazy { mApplication.getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    // floatingView & its params.
    internal val floatingView: FloatingContainer by lazy { floatingBinding.root }
    /**
     * Created once and shared; updateFloatingView changes this same instance in place.
     */
    internal val floatingParams: WindowManager.LayoutParams by lazy { floatingParams() }

    // floatingView's sub views.
    private val floatingDetectorView: ImageView by lazy { floatingBinding.floating }
    private val floatingHandleView: ImageView by lazy { floatingBinding.floatingHandle }
    // floating menu.
    internal val floatingMenu: FloatingMenu by lazy { FloatingMenu(mApplication) }
    private val multiOverlayView: MultiOverlayView by lazy { MultiOverlayView(mApplication) }

    /**
     * The same key literals are written by floatingSavePosition and floatingSaveVisibleState, so
     * the two sets must stay equal.
     */
    const val PREFER_KEY_FLOATING_INIT_X = "floating_init_x"
    const val PREFER_KEY_FLOATING_INIT_Y = "floating_init_y"
    const val PREFER_KEY_FLOATING_VISIBLE = "floating_visible"
    const val PREFER_NAME = "Floating"
    /**
     * Delay used both for Light to Dark and for Dark to Idle.
     */
    private const val MILLIS_DIM = 3000L
    const val ACTION_ENTER_MENU = "action_enter_menu"
    const val ACTION_EXIT_MENU = "action_exit_menu"
}

fun Context.floatingDefaultPoint(): Point {
    var x: Int
    var y: Int
    // Default position: left edge, vertically centered
    val point = Point()
    // On Android R and later in landscape, the screen width is used in place of the screen height.
    var screenHeight = getScreenHeight()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (isLandscape()) {
            screenHeight = getScreenWidth()
        }
    }
    x = 0
    // Vertically centres the window on the left edge. With a screen height of 2400 and a default
    // height of 204 px, y = (2400 - 204) / 2 = 1098.
    y = (screenHeight - floatingDefaultHeight()) / 2
    // The indexed assignment calls Point.set(x, y), which sets both coordinates.
    point[x] = y
    return point
}

fun Context.floatingDefaultWidth(): Int {
    // Width and height use the same dp68 dimension, so the default window is square.
    return resources.getDimension(R.dimen.dp68).toInt()
}

fun Context.floatingDefaultHeight(): Int {
    return resources.getDimension(R.dimen.dp68).toInt()
}

fun Context.floatingSavePosition(x: Int, y: Int) {
    // Writes the same keys as saveFloatPosition and is likewise skipped during monkey runs.
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_x", x)?.apply()
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_y", y)?.apply()
}

fun Context.floatingResetDefaultPosition(): Point {
    // Computes the default point, persists it, and returns it, so a later readFloatPosition gets
    // the same point.
    val point = floatingDefaultPoint()
    floatingSavePosition(point.x, point.y)
    return point
}

fun Context.floatingSaveVisibleState(visible: Boolean) {
    if (ActivityManager.isUserAMonkey()) return
    // Skipped during monkey runs, so readers then see whatever value was stored before.
    KeyValue.defaultSharedPrefer()?.edit()?.putBoolean("floating_visible", visible)?.apply()
}

fun floatingParams(): WindowManager.LayoutParams {
    // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; TYPE_PHONE is used
    // only on older releases.
    val type: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    // NOT_FOCUSABLE leaves keyboard input with the app underneath, and NOT_TOUCH_MODAL lets
    // touches outside the window pass through to it.
    val flag: Int = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    // START|TOP makes x and y offsets from the top-left corner, which the position math in this
    // file assumes.
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On R and later this overrides the SHORT_EDGES mode set just above with ALWAYS.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    // Replaces the TRANSLUCENT format given to the constructor.
    params.format = PixelFormat.RGBA_8888
    return params
}

fun overlayViewParams(): WindowManager.LayoutParams {
    // Matches floatingParams except that the cutout mode stays SHORT_EDGES on R and later.
    val type: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val flag: Int = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888
    return params
}

fun Context.open(): Boolean {
    // Local broadcasts are delivered asynchronously, and the result is always false whatever
    // happens.
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN")
    )
    return false
}

fun Context.close() {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
    )
}

fun Context.showClipboardFloating() {
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
        Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLIPBOARD")
    )
}

suspend fun Context.starMultiTranslate() {
    val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
    // sendBroadcastSync delivers OPEN to receivers before the menu action is sent. If
    // requestAccessibilityService returns false, the method stops before HighLight.
    broadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
    broadcastManager.sendAction("ACTION_MENU_CLICK_TRANS_ALL")
    if (!requestAccessibilityService()) return
    // HighLight is requested 600 ms after the accessibility check passes.
    delay(600)
    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
}

fun Context.logEvent(eventId: String, params: HashMap<String, String> = HashMap()) {
    (applicationContext as? Application)?.logEvent(applicationContext, eventId, params)
}

suspend fun Context.isForeground(): Boolean {
    // True only when a running process named after this package has IMPORTANCE_FOREGROUND. A null
    // process list gives false.
    val manager: ActivityManager =
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var isForeground = false
    val appProcesses = manager.runningAppProcesses
    withContext(Dispatchers.IO) {
        if (appProcesses != null) {
            for (p in appProcesses) {
                if (p.processName == packageName) {
                    if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        isForeground = true
                    }
                }
            }
        }
    }
    return isForeground
}
