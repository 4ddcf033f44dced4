/*
 * Builds a full-screen overlay menu whose items sit evenly on a circle, and turns item taps into
 * FloatingStateMachine messages and local broadcasts. One menu view is inflated lazily and cached
 * in menuView. enterMenu adds it to the WindowManager and plays a scale-and-fade entry. exitMenu
 * plays the reverse, and its end removes the view and clears the cache, so the next entry inflates
 * a fresh view. enterMenuFromActivity puts the same cached view into a caller's container instead,
 * and every item tap is handled internally before onItemClick is called.
 */
package com.cylerex.inner.overlay.view.menu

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

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.view.overlayViewParams
import com.cylerex.inner.overlay.view.requestAccessibilityService

import java.util.Locale

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * context supplies resources, the broadcast manager and the inflation context for enterMenu
 * callers; onItemClick is an optional extra listener invoked after the menu's own handling.
 */
class FloatingMenu(val context: Context, private val onItemClick: View.OnClickListener? = null) {

    companion object {
        const val ACTION_MENU_CLICK_TRANS_ALL = "ACTION_MENU_CLICK_TRANS_ALL"
        const val ACTION_MENU_CLICK_MOVE = "ACTION_MENU_CLICK_MOVE"
        const val ACTION_MENU_CLICK_PHOTO = "ACTION_MENU_CLICK_PHOTO"
        const val ACTION_MENU_CLICK_CLOSE = "ACTION_MENU_CLICK_CLOSE"
        const val ACTION_MENU_CLICK_SETTING = "ACTION_MENU_CLICK_SETTING"
        const val ACTION_MENU_CLICK_DICT = "ACTION_MENU_CLICK_DICT"
        const val ACTION_MENU_SHOW = "ACTION_MENU_SHOW"
    }

    /**
     * Both sizes read the same dimension in pixels and are used only to place the menu and set its
     * pivot in animMenuEnter.
     */
    private val defaultHeight by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }
    private val defaultWidth by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }

    /**
     * Local broadcasts reach only receivers registered in this process.
     */
    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(context) }
    private var menuView: ViewGroup? = null // 保存一个菜单view的引用，一个FloatingMenu只有一个菜单view

    /**
     * The main-looper handler delays the highlight message after the accessibility request
     * succeeds.
     */
    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private val mainScope by lazy {
        MainScope()
    }

    /**
     * 创建菜单view
     */
    private fun createMenuView(context: Context): ViewGroup {
        // The Material theme wrapper gives themed attributes to views inflated from a non-activity
        // context.
        val themedContext: Context = ContextThemeWrapper(context, android.R.style.Theme_Material)
        // Inflating with a null root leaves the view detached; enterMenu or enterMenuFromActivity
        // supplies the layout params when attaching it.
        val menuView = LayoutInflater.from(themedContext).inflate(
            R.layout.gt_layout_floating_menu, null
        ) as ViewGroup

        val tvTransAll = menuView.findViewById<View>(R.id.tv_trans_all)
        val tvMove = menuView.findViewById<View>(R.id.tv_move)
        val tvSearch = menuView.findViewById<View>(R.id.tv_search)
        val tvClose = menuView.findViewById<View>(R.id.tv_close)
        val tvSetting = menuView.findViewById<View>(R.id.tv_setting)
        val tvDict = menuView.findViewById<View>(R.id.ib_dict)

        // All item views share one handler, which dispatches on the view id.
        tvMove.setOnClickListener(this::onMenuItemClick)
        tvClose.setOnClickListener(this::onMenuItemClick)
        tvSearch.setOnClickListener(this::onMenuItemClick)
        tvSetting.setOnClickListener(this::onMenuItemClick)
        tvTransAll.setOnClickListener(this::onMenuItemClick)
        tvDict.setOnClickListener(this::onMenuItemClick)

        // ACTION_OUTSIDE touches return the state machine to the light state; returning false
        // leaves the event to the view's normal touch handling.
        menuView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()
            }
            false
        }
        (menuView as? MenuView)?.apply {
            this.setOnBackClickListener = {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                true
            }
        }
        // Hiding search makes the check below false, so search takes no slot on the circle.
        tvSearch.visibility = View.GONE
        // 菜单项在圆周上均匀分布
        val itemViews = mutableListOf<View>()
        itemViews.add(tvTransAll)
        itemViews.add(tvMove)
        if (tvSearch.visibility == View.VISIBLE) {
            itemViews.add(tvSearch)
        }
        itemViews.add(tvClose)
        itemViews.add(tvSetting)
        // With four items the step is 90, so trans-all gets 0, move 90, close 180 and setting 270;
        // the dict button is not in the list and keeps its layout angle.
        val angle = 360f / itemViews.size
        for (i in itemViews.indices) {
            val a = i * angle
            val childView = itemViews[i]
            // The cast assumes each item's parent is a ConstraintLayout; the params are changed
            // before the view is attached, so no extra layout request is needed.
            val layoutParams = (childView.layoutParams as ConstraintLayout.LayoutParams)
            layoutParams.circleAngle = a
        }
        return menuView
    }

    /**
     * 菜单item点击事件，先处理菜单事件，再回调onItemClick
     */
    private fun onMenuItemClick(view: View) {
        // The move item sends ACTION_MENU_CLICK_PHOTO, while close enters the find-location state
        // and sends ACTION_MENU_CLICK_MOVE.
        if (view.id == R.id.tv_move) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            localBroadcastManager.sendAction(ACTION_MENU_CLICK_PHOTO)
        } else if (view.id == R.id.tv_close) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
            localBroadcastManager.sendAction(ACTION_MENU_CLICK_MOVE)
        } else if (view.id == R.id.tv_search) {
        } else if (view.id == R.id.tv_setting) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            // Settings starts whatever handles this action through pendingStartActivity before
            // announcing the click.
            val action = "com.cylerex.translate.ACTION_FOR_MAIN"
            view.context.pendingStartActivity(action)
            localBroadcastManager.sendAction(ACTION_MENU_CLICK_SETTING)
        } else if (view.id == R.id.tv_trans_all) {
            // sendBroadcastSync runs the floating-open receivers before returning, so they finish
            // before ACTION_MENU_CLICK_TRANS_ALL goes out.
            localBroadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
            localBroadcastManager.sendAction(ACTION_MENU_CLICK_TRANS_ALL)
            // The coroutine waits on requestAccessibilityService; only a true result schedules the
            // highlight state 600 ms later on the main thread.
            mainScope.launch {
                if (context.requestAccessibilityService()) {
                    handler.postDelayed({
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
                    }, 600)
                }
            }
        } else if (view.id == R.id.ib_dict) {
            localBroadcastManager.sendAction(ACTION_MENU_CLICK_DICT)
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        // The extra listener runs for every item, search included, after the internal branch.
        onItemClick?.onClick(view)
    }

    /**
     * menu 入口
     */
    fun enterMenu(context: Context) {
        // The cached view is reused. The attached check makes repeat calls return early, so the
        // click listener, entry animation and ACTION_MENU_SHOW happen once per attach.
        val menuView = menuView ?: createMenuView(context).also { menuView = it }
        if (menuView.isAttachedToWindow) {
            // 已经添加到窗口就不用添加了
            return
        }
        addMenuToWindow(menuView)

        // 通过onClick empty区域和onTouch区分开来
        menuView.setOnClickListener {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        animMenuEnter(menuView)
        localBroadcastManager.sendAction(ACTION_MENU_SHOW)
    }

    fun exitMenu() {
        val menuView = menuView ?: return
        animMenuExit(menuView)
    }

    /**
     * Unlike enterMenu, this uses the caller's container and params, with no entry animation and
     * no empty-area click listener.
     */
    fun enterMenuFromActivity(context: Context, container: ViewGroup, params: ViewGroup.LayoutParams) {
        val menuView = menuView ?: createMenuView(context).also { menuView = it }
        if (menuView.isAttachedToWindow) {
            // 已经添加到窗口就不用添加了
            return
        }
        container.addView(menuView, params)
        localBroadcastManager.sendAction(ACTION_MENU_SHOW)
    }

    fun exitMenuFromActivity() {
        val menuView = menuView ?: return
    }

    private fun addMenuToWindow(menuView: View) {
        // Match-parent params make the root cover the screen, so empty-area taps and outside
        // touches reach it.
        val lp = overlayViewParams().apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            x = 0
            y = 0
        }
        val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A failing addView is printed and swallowed, which leaves the view detached so a later
        // enterMenu tries again.
        try {
            if (!menuView.isAttachedToWindow) {
                windowManager.addView(menuView, lp)
            } else {
                windowManager.updateViewLayout(menuView, lp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removal runs synchronously, and clearing menuView afterwards means the next entry inflates a
     * new view rather than reusing this one.
     */
    private fun removeMenuFromWindow() {
        val menuView = menuView ?: return
        if (!menuView.isAttachedToWindow) {
            // 未添加到窗口就不用移除了
            return
        }
        val windowManager = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            windowManager.removeViewImmediate(menuView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.menuView = null
    }

    /**
     * Direction comes from the default locale, not from the view's resolved layout direction.
     */
    private fun isRtl(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(
            Locale.getDefault()
        ) == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * menu 出入场动画
     */
    private fun animMenuEnter(menuView: View) {
        val floatingMenu = menuView.findViewById<View>(R.id.floating_menu)
        val isLandscape = menuView.context.isLandscape()
        val screenWidth = menuView.context.getScreenWidth()
        val screenHeight = menuView.context.getScreenHeight()
        var x: Float
        var y: Float
        // Example: screen 1080×2340 and defaults of 828 px give x = (1080 − 828) / 2 = 126 and y =
        // (2340 − 828) / 3 = 504, which centres the menu horizontally and places it a third of the
        // way down.
        x = (screenWidth - defaultWidth) / 2
        y = (screenHeight - defaultHeight) / 3
        // On API 30 and later in landscape, the two screen values swap roles in the formulas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape) {
            x = (screenHeight - defaultWidth) / 2
            y = (screenWidth - defaultHeight) / 3
        }
        // The sign flip mirrors the offset for right-to-left locales.
        if (isRtl()) {
            x = -x
        }
        floatingMenu.x = x
        floatingMenu.y = y
        // The pivot is set on the inner floating_menu, while the animators below act on the root
        // menuView.
        floatingMenu.pivotX = defaultWidth / 2
        floatingMenu.pivotY = defaultHeight / 2

        // Scale and alpha rise from 0.3 to 1 together over 200 ms.
        val scaleX = ObjectAnimator.ofFloat(
            menuView, "scaleX", 0.3f, 1f
        )
        val scaleY = ObjectAnimator.ofFloat(
            menuView, "scaleY", 0.3f, 1f
        )
        val alpha = ObjectAnimator.ofFloat(
            menuView, "alpha", 0.3f, 1f
        )
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, alpha)
        animatorSet.duration = 200
        animatorSet.start()
    }

    /**
     * The exit scales to 0.3 and fades to fully transparent, so the view is invisible before it is
     * removed.
     */
    private fun animMenuExit(menuView: View) {
        val scaleX = ObjectAnimator.ofFloat(
            menuView, "scaleX", 1f, 0.3f
        )
        val scaleY = ObjectAnimator.ofFloat(
            menuView, "scaleY", 1f, 0.3f
        )
        val alpha = ObjectAnimator.ofFloat(
            menuView, "alpha", 1f, 0f
        )
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleX, scaleY, alpha)
        animatorSet.duration = 200
        // Removal waits for onAnimationEnd. A second exitMenu during the animation starts another
        // set, and its later removal returns early because menuView is already null.
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                removeMenuFromWindow()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animatorSet.start()
    }

}
