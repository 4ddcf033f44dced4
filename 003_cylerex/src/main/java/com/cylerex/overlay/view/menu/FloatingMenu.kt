/*
 * Shows a circular floating menu as a full-screen overlay window or inside a caller's container,
 * and routes taps on its items to FloatingStateMachine messages and local broadcasts. enterMenu
 * inflates the view once and caches it in menuView, adds it through WindowManager, plays a
 * scale-and-fade-in animation and broadcasts ACTION_MENU_SHOW. exitMenu plays the reverse
 * animation, and only when that animation ends is the view removed and the cache cleared. A later
 * enterMenu then inflates a new view. After its own handling, each item click is passed on to the
 * optional onItemClick listener.
 */
package com.cylerex.overlay.view.menu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.view.overlayViewParams
import com.cylerex.overlay.view.requestAccessibilityService
import java.util.Locale

//浮窗 menu
class FloatingMenu(val context: Context,
                   private val onItemClick: View.OnClickListener? = null) {
    /**
     * Both sizes read the same dimension resource, converted to pixels by getDimension, so the
     * menu is treated as a square when it is centred in animMenuEnter.
     */
    private val defaultHeight by lazy { context.resources.getDimension(R.dimen.dp276) }
    private val defaultWidth by lazy { context.resources.getDimension(R.dimen.dp276) }
    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(context) }
    private var menuView: ViewGroup? = null
    /**
     * Bound to the main looper, so the delayed state-machine message posted by the full-screen
     * item runs on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Inflates the menu layout under a fixed system theme and wires every item to onMenuItemClick.
     * It hides the word-lookup item, then sets the ConstraintLayout circle angle of each remaining
     * ring item so they sit evenly around the centre. The dictionary button gets the click handler
     * but is not placed on the ring.
     */
    private fun createMenuView(context: Context): ViewGroup {
        //系统主题
        val style = 16974372
        val themeWrapper = ContextThemeWrapper(context, style)
        val view = LayoutInflater.from(themeWrapper).inflate(
            R.layout.layout_floating_menu, null) as ViewGroup

        //全屏
        val transAll = view.findViewById<View>(R.id.tv_trans_all)
        //移动
        val move = view.findViewById<View>(R.id.tv_move)
        //屏幕取词
        val getWord = view.findViewById<View>(R.id.tv_search)
        //关闭悬浮窗
        val close = view.findViewById<View>(R.id.tv_close)
        //设置
        val setting = view.findViewById<View>(R.id.tv_setting)
        //词典
        val search = view.findViewById<View>(R.id.ib_dict)

        setting.setOnClickListener(::onMenuItemClick)
        close.setOnClickListener(::onMenuItemClick)
        getWord.setOnClickListener(::onMenuItemClick)
        move.setOnClickListener(::onMenuItemClick)
        transAll.setOnClickListener(::onMenuItemClick)
        search.setOnClickListener(::onMenuItemClick)
        // The listener returns false, so the view's own touch handling still runs after it; an
        // outside touch sends message 110 to the state machine.
        view.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                FloatingStateMachine.sendMessage(110)
            }
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            false
        }
        (view as? MenuView)?.setSetOnBackClickListener {
            FloatingStateMachine.sendMessage(110)
            return@setSetOnBackClickListener true
        }

        //TODO 取词
        getWord.visibility = View.GONE

        // The list order sets the angle order around the ring: full-screen first at 0 degrees,
        // then move, then the optional lookup item, then close and settings.
        val items = mutableListOf<View>()
        items.add(transAll)
        items.add(move)
        if (getWord.visibility == View.VISIBLE) {
            items.add(getWord)
        }
        items.add(close)
        items.add(setting)

        //菜单项沿圆周均匀分布
        val per = 360f / items.size
        // With the lookup item hidden there are four items, so per = 360 / 4 = 90 and they land at
        // 0, 90, 180 and 270 degrees.
        items.forEachIndexed { i, v ->
            val circleAngle = per * i
            val layoutParams = v.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.circleAngle = circleAngle
        }

        return view
    }

    //菜单项点击
    private fun onMenuItemClick(view: View) {
        // Each branch pairs a state-machine message with a local broadcast naming the item, so
        // other components can react without holding a reference to this menu.
        when (view.id) {
            //移动
            R.id.tv_move -> {
                FloatingStateMachine.sendMessage(110)
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_PHOTO)
            }
            //关闭
            R.id.tv_close -> {
                FloatingStateMachine.sendMessage(140)
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_CLOSE)
            }
            //取词
            R.id.tv_search -> {

            }
            //设置
            R.id.tv_setting -> {
                FloatingStateMachine.sendMessage(110)
                pendingStartActivity(view.context, "com.cylerex.translate.ACTION_FOR_MAIN")
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_SETTING)
            }
            //全屏
            R.id.tv_trans_all -> {
                //打开翻译frame
                localBroadcastManager.sendBroadcastSync(
                    Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
                // The synchronous broadcast above is delivered to its receivers before this line
                // runs. Message 160 is sent 600 ms later, and only if requestAccessibilityService
                // returns true.
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_TRANS_ALL)
                if (requestAccessibilityService(context)) {
                    handler.postDelayed({
                        FloatingStateMachine.sendMessage(160)
                    }, 600)
                }
            }
            //词典
            R.id.ib_dict -> {
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_DICT)
                FloatingStateMachine.sendMessage(110)
            }
        }
        // Runs after the when block for every clicked item, including the lookup item whose branch
        // is empty.
        onItemClick?.onClick(view)
    }

    fun enterMenu(context: Context) {
        val view = menuView ?: createMenuView(context).also { menuView = it }
        // A menu that is already attached is left as it is, so repeated calls do not add the same
        // view twice or restart the animation.
        if (view.isAttachedToWindow) {  //菜单已经展示
            return
        }
        addMenuToWindow(view)
        // A tap on the background of the full-screen overlay, outside the items, sends message
        // 110.
        view.setOnClickListener {
            FloatingStateMachine.sendMessage(110)
        }
        animMenuEnter(view)
        sendAction(localBroadcastManager, ACTION_MENU_SHOW)
    }

    fun exitMenu() {
        // With no cached view there is nothing to animate, so the call returns.
        val view = menuView ?: return
        animMenuExit(view)
    }

    //添加到Activity中
    fun enterMenuFromActivity(context: Context, container: ViewGroup, params: ViewGroup.LayoutParams) {
        val view = menuView ?: createMenuView(context).also { menuView = it }
        if (view.isAttachedToWindow) {  //菜单已经展示
            return
        }

        // The view is added to the caller's container with the caller's params instead of an
        // overlay window, and no enter animation is played.
        container.addView(view, params)
        sendAction(localBroadcastManager, ACTION_MENU_SHOW)
    }

    fun exitMenuFromActivity() {
        val view = menuView ?: return
    }

    private fun addMenuToWindow(menuView: View) {
        // The overlay params are stretched to the whole screen at 0,0, so the transparent root
        // catches taps around the ring.
        val layoutParams = overlayViewParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.x = 0
        layoutParams.y = 0
        val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Errors from the window manager are only printed, so enterMenu still animates and
        // broadcasts ACTION_MENU_SHOW even if the window was not added.
        try {
            if (!menuView.isAttachedToWindow) {
                windowManager.addView(menuView, layoutParams)
            } else {
                windowManager.updateViewLayout(menuView, layoutParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeMenuFromWindow() {
        val menuView = menuView ?: return
        if (!menuView.isAttachedToWindow) {
            return
        }
        val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            // removeViewImmediate detaches the view synchronously, instead of waiting for a later
            // frame.
            windowManager.removeViewImmediate(menuView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Clearing the cache makes the next enterMenu inflate a new view.
        this.menuView = null
    }

    private fun isRtl(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    private fun animMenuEnter(menuView: View) {
        val floatingMenuView = menuView.findViewById<View>(R.id.floating_menu)
        val context = menuView.context
        val isLandscape = isLandscape(context)

        val screenWidth = getScreenWidth(context)
        val screenHeight = getScreenHeight(context)
        // The ring is centred horizontally and placed at one third of the free vertical space. For
        // example, a 1080 by 2400 px screen with an 828 px menu gives toX = 126 and toY = 524.
        var toX = (screenWidth - defaultWidth) / 2
        var toY = (screenHeight - defaultHeight) / 3
        //兼容安卓11横屏模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape){
            // On API 30 and above in landscape, the height and width values change roles in these
            // formulas.
            toX = (screenHeight - defaultWidth) / 2
            toY = (screenWidth - defaultHeight) / 3
        }
        if (isRtl()) {
            // In a right-to-left locale the x offset is negated, so 126 becomes -126.
            toX = -toX
        }
        floatingMenuView.x = toX
        floatingMenuView.y = toY
        floatingMenuView.pivotX = defaultWidth / 2
        floatingMenuView.pivotY = defaultHeight / 2
        // Scale and alpha are animated on the root view from 0.3 to full over 200 ms, while the x
        // and y offset is applied to the inner menu view.
        val scaleXAnimator = ObjectAnimator.ofFloat(menuView, "scaleX", 0.3f, 1.0f)
        val scaleYAnimator = ObjectAnimator.ofFloat(menuView, "scaleY", 0.3f, 1.0f)
        val alphaAnimator = ObjectAnimator.ofFloat(menuView, "alpha", 0.3f, 1.0f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
        animatorSet.duration = 200
        animatorSet.start()
    }

    private fun animMenuExit(menuView: View) {
        val scaleXAnimator = ObjectAnimator.ofFloat(menuView, "scaleX", 1.0f, 0.3f)
        val scaleYAnimator = ObjectAnimator.ofFloat(menuView, "scaleY", 1.0f, 0.3f)
        // Alpha ends at 0, not 0.3, so the menu is fully invisible before it is removed.
        val alphaAnimator = ObjectAnimator.ofFloat(menuView, "alpha", 1.0f, 0f)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
        animatorSet.duration = 200
        animatorSet.addListener(object: Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Removal happens only when the animation finishes; onAnimationCancel does nothing.
            override fun onAnimationEnd(animation: Animator?) {
                removeMenuFromWindow()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animatorSet.start()
    }

    companion object {
        /**
         * These strings are the action names passed to sendAction when the menu is shown or an
         * item is clicked.
         */
        const val ACTION_MENU_SHOW = "ACTION_MENU_SHOW"
        const val ACTION_MENU_CLICK_CLOSE = "ACTION_MENU_CLICK_CLOSE"
        const val ACTION_MENU_CLICK_TRANS_ALL = "ACTION_MENU_CLICK_TRANS_ALL"
        const val ACTION_MENU_CLICK_PHOTO = "ACTION_MENU_CLICK_PHOTO"
        const val ACTION_MENU_CLICK_SETTING = "ACTION_MENU_CLICK_SETTING"
        const val ACTION_MENU_CLICK_MOVE = "ACTION_MENU_CLICK_MOVE"
        const val ACTION_MENU_CLICK_DICT = "ACTION_MENU_CLICK_DICT"
    }
}
