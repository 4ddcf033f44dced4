/*
 * Shows a floating menu as an overlay window next to a given point and turns taps on its items
 * into local broadcasts, state-machine messages and activity launches. enterMenu inflates the
 * MotionLayout once and keeps it in menuView. It then picks one of six scenes and window
 * animations from where the point falls on screen and adds the view through WindowManager;
 * exitMenu and removeMenuFromWindow take it off again. Every item click lands in onMenuItemClick,
 * which toggles the second menu, launches an activity in DICT_PACKAGE through a PendingIntent, or
 * starts the translate-all flow. A PublishSubject throttles the prompt shown when the
 * accessibility service is off.
 */
package com.cylerex.overlay.view.menu

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.tools.isAccessibilityEnabled
import com.cylerex.overlay.view.alert.AlertView
import com.cylerex.overlay.view.overlayViewParams
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds at most one menu view at a time. The constructor context is used for resources,
 * broadcasts, the alert and PendingIntents, while the context passed to enterMenu is used only to
 * inflate the view.
 */
class FloatingMenu(val context: Context) {

    /**
     * Read lazily in pixels on first use. Height and width come from the same dimension, so the
     * window is square; paddingTop feeds the y offsets in enterMenu.
     */
    private val defaultHeight by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp252)
    }
    private val defaultWidth by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp252)
    }
    private val paddingTop by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp35)
    }
    private val paddingLeft by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp35)
    }

    /**
     * Null until the first enterMenu and reused across exitMenu calls. Only removeMenuFromWindow
     * clears it, which makes the next enterMenu inflate a fresh view.
     */
    private var menuView: MotionLayout? = null
    /**
     * Panel inside menuView that tv_more shows and that menu_back and exitMenu hide; it is
     * replaced each time a new menu view is inflated.
     */
    private var secondMenu: View? = null
    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    /**
     * Routes accessibility prompt requests through throttleFirst, so repeated taps open at most
     * one alert per 800 ms window.
     */
    private var mSubject: PublishSubject<Int> = PublishSubject.create()

    init {
        // No scheduler is given, so the subscriber runs on the thread that calls onNext, here the
        // click handler's thread. Example: values emitted at 0, 300 and 900 ms let the first and
        // third through, and the 300 ms one is dropped.
        mSubject
            .throttleFirst(800, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    // Accessibility service is not enabled: ask the user to turn it on
                    5000 -> {
                        // Built on the first prompt and reused afterwards; the isShowing check
                        // keeps a second show and broadcast from firing while the alert is up.
                        if (mAlertView == null) {
                            mAlertView = AlertView.Builder().setContext(context).build()
                        }
                        mAlertView?.let {
                            if (!it.isShowing) {
                                val from = "whole"
                                it.show(from)
                                // The broadcast carries the same from value that was passed to
                                // show.
                                localBroadcastManager.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_ACCESS_SHOW").apply {
                                    putExtra("from", from)
                                })
                            }

                        }
                    }
                }
            }
    }

    /**
     * Declared after the init block; the subscriber reads it only when a value arrives, which
     * happens after construction has set it to null.
     */
    private var mAlertView: AlertView? = null

    /**
     * Inflates with a null parent because the view becomes a window root. Every item is wired to
     * onMenuItemClick, except the checkbox, which goes to GrammarCheckListener.
     */
    private fun createMenuView(context: Context): MotionLayout {
        val menuView =
            LayoutInflater.from(context).inflate(R.layout.layout_floating_menu, null) as MotionLayout

        val tvTransAll = menuView.findViewById<View>(R.id.tv_trans_all)
        val tvMore = menuView.findViewById<View>(R.id.tv_more)
        val tvSearch = menuView.findViewById<View>(R.id.tv_camera)
        val tvGrammar = menuView.findViewById<CheckBox>(R.id.grammar_checkbox)

        val tvSetting = menuView.findViewById<View>(R.id.tv_setting)
        val tvDict = menuView.findViewById<View>(R.id.ib_dict)

        tvMore.setOnClickListener(this::onMenuItemClick)
        tvGrammar.setOnCheckedChangeListener(GrammarCheckListener)
        tvSearch.setOnClickListener(this::onMenuItemClick)
        tvSetting.setOnClickListener(this::onMenuItemClick)
        tvTransAll.setOnClickListener(this::onMenuItemClick)
        tvDict.setOnClickListener(this::onMenuItemClick)

        // The second-menu items are looked up with safe calls, so a layout without that panel
        // leaves them unwired instead of failing.
        secondMenu = menuView.findViewById(R.id.second_menu)
        val menuBack = secondMenu?.findViewById<View>(R.id.menu_back)
        val menuClose = secondMenu?.findViewById<View>(R.id.menu_close)
        val menuMove = secondMenu?.findViewById<View>(R.id.menu_move)
        menuMove?.setOnClickListener(this::onMenuItemClick)
        menuBack?.setOnClickListener(this::onMenuItemClick)
        menuClose?.setOnClickListener(this::onMenuItemClick)

        menuView.setOnTouchListener(MenuTouchListener)

        return menuView

    }

    /**
     * Dispatches on the clicked view id; any id not listed here is ignored.
     */
    private fun onMenuItemClick(view: View) {
        when (view.id) {
            R.id.menu_back -> {
                secondMenu?.visibility = View.INVISIBLE
            }
            R.id.menu_close -> {
                // This branch sends two actions and does not remove the view itself.
                localBroadcastManager.sendAction("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_CLOSE)

            }
            R.id.menu_move -> {
                FloatingStateMachine.sendMessage(110)
                FloatingStateMachine.sendMessage(140)
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_MOVE)
            }
            R.id.tv_more -> {
                secondMenu?.visibility = View.VISIBLE
            }
            R.id.tv_camera -> {
                FloatingStateMachine.sendMessage(110)
                // setPackage limits resolution to DICT_PACKAGE. FLAG_ACTIVITY_NEW_TASK is required
                // to start an activity from a context that is not an Activity.
                val intent = Intent(CAMERA_ACTION)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                pendingIntent.send()
            }
            R.id.tv_setting -> {
                FloatingStateMachine.sendMessage(110)
                val intent = Intent(SETTING_ACTION)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                pendingIntent.send()
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_SETTING)
            }
            R.id.tv_trans_all -> {
                // sendBroadcastSync delivers to registered receivers before it returns, so they
                // have handled the open action before the accessibility check below runs.
                localBroadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_TRANS_ALL)
                // Without the accessibility service the throttled prompt is requested; otherwise
                // OnTransAllDelayedRunnable runs on handler 800 ms later.
                if (!context.isAccessibilityEnabled()) {
                    mSubject.onNext(5000)
                } else {
                    handler.postDelayed(
                        OnTransAllDelayedRunnable,
                        800L
                    )
                }

            }
            R.id.ib_dict -> {
                FloatingStateMachine.sendMessage(110)
                val intent = Intent(GLOBAL_TRANSLATE)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // CLEAR_TOP also removes activities above an existing instance of the target in
                // its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                pendingIntent.send()
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_DICT)
            }
        }
    }

    /**
     * Reuses the cached view and returns early when it is already in a window, because adding an
     * attached view again makes addView throw.
     */
    fun enterMenu(context: Context, point: Point) {
        var menuView = this.menuView
        if (menuView == null) {
            menuView = createMenuView(context)
            this.menuView = menuView
        }

        menuView = this.menuView!!
        if (menuView.isAttachedToWindow) {
            return
        }

        val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val params = overlayViewParams()
        params.width = defaultWidth
        params.height = defaultHeight

        // Halves of the display width choose the right or left scene set, and quarters of the
        // height choose top, center or bottom. Example: on a 1080 x 2000 display, a point at (800,
        // 1200) lies right of 540 and between 500 and 1500, so right-center is used. With
        // paddingTop 100 and defaultHeight 700, y = 1200 + 100 - 350 = 950.
        val display = wm.defaultDisplay
        val displayPoint = Point()
        display.getSize(displayPoint)
        if (point.x > displayPoint.x / 2) {
            // Only y is set in these branches; horizontal placement comes from gravity, which is
            // CENTER on the right half and plain TOP on the left half.
            params.gravity = Gravity.TOP or Gravity.CENTER
            if (point.y < displayPoint.y / 4) {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_top_scene)
                params.y = point.y + paddingTop
                params.windowAnimations = R.style.AnimationOverlay_Right_Top
            } else if (point.y > displayPoint.y * 3 / 4) {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_bottom_scene)
                // The bottom edge of the window ends paddingTop below the point, so the menu opens
                // upward.
                params.y = point.y + paddingTop - defaultHeight
                params.windowAnimations = R.style.AnimationOverlay_Right_Bottom
            } else {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_center_scene)
                params.y = point.y + paddingTop - defaultHeight / 2
                params.windowAnimations = R.style.AnimationOverlay_Right_Center
            }
        } else {
            params.gravity = Gravity.TOP
            if (point.y < displayPoint.y / 4) {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_top_scene)
                params.y = point.y + paddingTop
                params.windowAnimations = R.style.AnimationOverlay_Left_Top
            } else if (point.y > displayPoint.y * 3 / 4) {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_bottom_scene)
                params.y = point.y + paddingTop - defaultHeight
                params.windowAnimations = R.style.AnimationOverlay_Left_Bottom
            } else {
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_center_scene)
                params.y = point.y + paddingTop - defaultHeight / 2
                params.windowAnimations = R.style.AnimationOverlay_Left_Center
            }
        }

        // Scheduled before addView; a runnable posted to a view that is not yet attached is queued
        // and runs after the view is attached.
        menuView.postDelayed(EnterMenuRunnable(menuView), 20)
        // A failing addView is only logged.
        try {
            wm.addView(menuView, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        menuView.setOnClickListener(EnterMenuClickListener)
        localBroadcastManager.sendAction(ACTION_MENU_SHOW)
    }

    /**
     * Resets the panel and the MotionLayout to their start state before removing the window, so
     * the next enterMenu reuses a collapsed view; menuView itself is kept.
     */
    fun exitMenu() {
        if (menuView == null) {
            return
        }
        menuView?.let {
            secondMenu?.visibility = View.INVISIBLE
            it.transitionToStart()

            val wm = menuView?.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(menuView)
        }
    }

    /**
     * Unlike exitMenu, this removes the view synchronously, skips a view that is not attached, and
     * drops the reference so a later enterMenu inflates a new view.
     */
    private fun removeMenuFromWindow() {
        if (menuView == null) {
            return
        }
        val menuView = this.menuView!!
        if (!menuView.isAttachedToWindow) {
            return
        }
        val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            wm.removeViewImmediate(menuView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.menuView = null
    }

    private fun isRtl(): Boolean {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Created on first use, from the translate-all branch.
     */
    private val handler by lazy { FloatingMenuHandler() }

    /**
     * Intent actions and the target package for launched activities, plus the action names passed
     * to sendAction for each menu event.
     */
    companion object {
        const val CAMERA_ACTION = "com.cylerex.translate.ACTION_FOR_CARMERA"
        const val SETTING_ACTION = "com.cylerex.translate.ACTION_FOR_SETTING"
        const val DICT_PACKAGE = "com.cylerex.translate"
        const val GLOBAL_TRANSLATE = "android.intent.action.GLOBAL_TRANSLATE"
        const val ACTION_MENU_SHOW = "ACTION_MENU_SHOW"

        const val ACTION_MENU_CLICK_DICT = "ACTION_MENU_CLICK_DICT"
        const val ACTION_MENU_CLICK_MOVE = "ACTION_MENU_CLICK_MOVE"
        const val ACTION_MENU_CLICK_CLOSE = "ACTION_MENU_CLICK_CLOSE"
        const val ACTION_MENU_CLICK_SETTING = "ACTION_MENU_CLICK_SETTING"
        const val ACTION_MENU_CLICK_TRANS_ALL = "ACTION_MENU_CLICK_TRANS_ALL"

    }

}
