/*
 * Shows a floating menu as a window overlay next to a point given by the caller, reports the
 * user's choices and opens screens in the package named by DICT_PACKAGE. enterMenu gets the
 * MotionLayout from createMenuView, picks one of six scenes and window animations from the point's
 * screen region, adds the view through WindowManager and then sends ACTION_MENU_SHOW; exitMenu
 * returns it to its start state and removes it. The menu items route to onMenuItemClick, which
 * drives the shared FloatingStateMachine, sends local broadcasts and launches activities through
 * immutable PendingIntents. Requests for the accessibility alert pass through a throttled
 * PublishSubject that init subscribes to.
 */
package com.cylerex.overlay.view.menu

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Toast
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.overlay.R
import com.cylerex.overlay.data.readOverlayEditTextLanguageTag
import com.cylerex.overlay.data.readOverlayTextLanguageTag
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.tools.isAccessibilityEnabled
import com.cylerex.overlay.view.alert.AlertView
import com.cylerex.overlay.view.overlayViewParams
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit

@SuppressLint("ClickableViewAccessibility")
class FloatingMenu constructor(val context: Context) {
    /**
     * Window size in pixels, read from resources on first use in enterMenu; it also sets how far
     * the bottom and centre placements shift the menu upward.
     */
    private val defaultHeight: Int by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp252)
    }
    private val defaultWidth: Int by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp252)
    }
    /**
     * Vertical gap in pixels added below the given point in all six placements.
     */
    private val paddingTop: Int by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp35)
    }
    private val paddingLeft: Int by lazy {
        context.resources.getDimensionPixelOffset(R.dimen.dp35)
    }
    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    private var menuView: MotionLayout? = null

    private var secondMenu: View? = null

    /**
     * Evaluated on every read from the current default locale, so it follows locale changes
     * without recreating the menu.
     */
    private val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /**
     * Inflates with a null parent, since the view is later added straight to the WindowManager,
     * and wires each listed item to onMenuItemClick except the grammar checkbox, whose role
     * depends on the stored language tags.
     */
    private fun createMenuView(context: Context): MotionLayout {
        val menuView =
            LayoutInflater.from(context).inflate(R.layout.layout_floating_menu, null) as MotionLayout
        val tvTransAll = menuView.findViewById<View>(R.id.tv_trans_all)
        val tvClose = menuView.findViewById<View>(R.id.tv_close)
        val tvMove = menuView.findViewById<View>(R.id.tv_move)
        val tvGrammar = menuView.findViewById<CheckBox>(R.id.grammar_checkbox)
        val tvSetting = menuView.findViewById<View>(R.id.tv_setting)
        val tvDict = menuView.findViewById<View>(R.id.ib_dict)

        // The checkbox becomes a camera launcher only when both stored tags differ from English;
        // if either tag is English it stays a grammar toggle.
        if (readOverlayTextLanguageTag(context) != Locale.ENGLISH.language
            && readOverlayEditTextLanguageTag(context) != Locale.ENGLISH.language) {
            FloatingStateMachine.setGrammarCheckEnable(false)
            tvGrammar.setCompoundDrawablesWithIntrinsicBounds(null,context.getDrawable(R.drawable.ic_camera),null,null)
            tvGrammar.setText(R.string.camera)
            // Clearing the checked-change listener means a tap, which still toggles the checkbox,
            // runs only the camera click handler.
            tvGrammar.setOnCheckedChangeListener(null)
            tvGrammar.setOnClickListener {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                val intent = Intent(CAMERA_ACTION)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 0 is shared with the setting and dictionary launches; their
                // PendingIntents stay distinct because the intent actions differ.
                val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                pending.send()
            }
        } else {
            tvGrammar.setText(R.string.grammar_check)
            tvGrammar.setOnClickListener(null)
            // The checked state is restored before the listener is attached, so restoring it fires
            // no toast and no grammar broadcast.
            tvGrammar.isChecked = FloatingStateMachine.getGrammarCheckEnable()
            tvGrammar.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                FloatingStateMachine.setGrammarCheckEnable(isChecked)
                if (isChecked) {
                    Toast.makeText(context, R.string.grammar_open_tips, Toast.LENGTH_SHORT).show()
                }
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                localBroadcastManager.sendBroadcast(Intent(ACTION_MENU_CLICK_GRAMMAR).also {
                    it.putExtra(GRAMMAR_SWITCH, if (isChecked) GRAMMAR_ON else GRAMMAR_OFF)
                })
            }
        }

        tvClose.setOnClickListener(this::onMenuItemClick)
        tvMove.setOnClickListener(this::onMenuItemClick)
        tvSetting.setOnClickListener(this::onMenuItemClick)
        tvTransAll.setOnClickListener(this::onMenuItemClick)
        tvDict.setOnClickListener(this::onMenuItemClick)
        secondMenu = menuView.findViewById(R.id.second_menu)
        val menuBack = secondMenu?.findViewById<View>(R.id.menu_back)
        val menuClose = secondMenu?.findViewById<View>(R.id.menu_close)
        val menuMove = secondMenu?.findViewById<View>(R.id.menu_move)
        menuMove?.setOnClickListener(this::onMenuItemClick)
        menuBack?.setOnClickListener(this::onMenuItemClick)
        menuClose?.setOnClickListener(this::onMenuItemClick)
        // Returning false leaves the event unconsumed, so MotionLayout and its child views still
        // handle it; each finger lift also sends WHAT_LIGHT_ENTER.
        menuView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            false
        }
        return menuView
    }

    /**
     * tv_close and menu_close, and tv_move and menu_move, do the same work, so the first and
     * second menus behave alike; menu_back only hides the second menu and leaves the window shown.
     */
    private fun onMenuItemClick(view: View) {
        when (view.id) {
            R.id.tv_trans_all -> {
                // sendBroadcastSync runs the matching local receivers before it returns, so they
                // have handled the open broadcast before ACTION_MENU_CLICK_TRANS_ALL goes out.
                localBroadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_TRANS_ALL)
                // Without accessibility the request goes to the throttled subject, so several taps
                // within 800 ms raise the alert once; with it, the highlight state is entered 800
                // ms later through handler.
                if (!context.isAccessibilityEnabled) {
                    mSubject.onNext(5000)
                } else {
                    handler.postDelayed({
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
                    }, 800)
                }
            }
            R.id.tv_setting -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                val intent = Intent(SETTING_ACTION)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).send()
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_SETTING)
            }
            R.id.tv_close -> {
                localBroadcastManager.sendAction("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_CLOSE)
            }
            R.id.tv_move -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_MOVE)
            }
            R.id.ib_dict -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                val intent = Intent(GLOBAL_TRANSLATE)
                intent.setPackage(DICT_PACKAGE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE).send()
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_DICT)
            }
            R.id.menu_back -> {
                secondMenu?.visibility = View.INVISIBLE
            }
            R.id.menu_close -> {
                localBroadcastManager.sendAction("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_CLOSE)
            }
            R.id.menu_move -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
                localBroadcastManager.sendAction(ACTION_MENU_CLICK_MOVE)
            }
        }
    }

    /**
     * point is the anchor in screen pixels; x splits the screen into halves and y into quarter
     * bands, giving six scenes. Example with a 1080 x 2340 screen, paddingTop 100 and
     * defaultHeight 700: point (900, 300) is right and above 585, so y = 400; point (900, 2000) is
     * below 1755, so y = 2000 + 100 - 700 = 1400; point (900, 1000) is in the middle band, so y =
     * 1000 + 100 - 350 = 750. x = 540 counts as left and y = 585 as the middle band.
     */
    fun enterMenu(context: Context, point: Point) {
        // A stored view still attached is kept, so the attached check below returns for it;
        // otherwise a new view is inflated and replaces the stored one.
        val menuView = this.menuView?.takeIf { it.isAttachedToWindow } ?: createMenuView(context).also { this.menuView = it }
        if (menuView.isAttachedToWindow) {
            return
        }
        val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val params = overlayViewParams()
        params.width = defaultWidth
        params.height = defaultHeight
        val display = wm.defaultDisplay
        val outPoint = Point()
        display.getSize(outPoint)
        // Right-side placements add CENTER_HORIZONTAL while left ones use TOP alone; x is left as
        // overlayViewParams returns it in both.
        if (point.x > outPoint.x / 2) { //头像在右边
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            if (point.y < outPoint.y / 4) { //头像在右上
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_top_scene)
                params.y = point.y + paddingTop
                params.windowAnimations = R.style.AnimationOverlay_Right_Top
            } else if (point.y > outPoint.y * 3 / 4) { //头像在右下
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_bottom_scene)
                params.y = point.y + paddingTop - defaultHeight
                params.windowAnimations = R.style.AnimationOverlay_Right_Bottom
            } else { //头像右腰
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_right_center_scene)
                params.y = point.y + paddingTop - defaultHeight / 2
                params.windowAnimations = R.style.AnimationOverlay_Right_Center
            }
        } else { //头像在左边
            params.gravity = Gravity.TOP
            if (point.y < outPoint.y / 4) { //头像在左上
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_top_scene)
                params.y = point.y + paddingTop
                params.windowAnimations = R.style.AnimationOverlay_Left_Top
            } else if (point.y > outPoint.y * 3 / 4) { //头像在左下
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_bottom_scene)
                params.y = point.y + paddingTop - defaultHeight
                params.windowAnimations = R.style.AnimationOverlay_Left_Bottom
            } else { //头像左腰
                menuView.loadLayoutDescription(R.xml.layout_floating_menu_left_center_scene)
                params.y = point.y + paddingTop - defaultHeight / 2
                params.windowAnimations = R.style.AnimationOverlay_Left_Center
            }
        }
        // A post on a view not yet attached is queued until attachment, so the transition to the
        // end state plays after addView has shown the window with the scene loaded above.
        menuView.postDelayed({ menuView.transitionToEnd() }, 20)
        // A failed addView drops the view and returns, so ACTION_MENU_SHOW below is not sent.
        try {
            wm.addView(menuView, params)
        } catch (e: Exception) {
            e.printStackTrace()
            this.menuView = null
            return
        }
        // Clicks on the menu background count as activity for the state machine, like finger lifts
        // in the touch listener.
        menuView.setOnClickListener {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        localBroadcastManager.sendAction(ACTION_MENU_SHOW)
    }

    /**
     * Does nothing when no view was ever created. The reference is kept after removal, and because
     * it is then detached, the next enterMenu inflates a new view in its place.
     */
    fun exitMenu() {
        val menuView = menuView ?: return
        secondMenu?.visibility = View.INVISIBLE
        menuView.transitionToStart()
        val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeView(menuView)
    }

    /**
     * Removes the window synchronously with removeViewImmediate and clears menuView, so a later
     * enterMenu inflates afresh; a null or detached view returns early, and removal errors are
     * only printed.
     */
    private fun removeMenuFromWindow() {
        if (menuView == null) { //is removed
            return
        }
        if (menuView?.isAttachedToWindow == false) { //is removed
            return
        }
        val windowManager = menuView?.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            windowManager.removeViewImmediate(menuView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        menuView = null
    }

    /**
     * Declared before the init block so it is set when init subscribes; Kotlin runs property
     * initializers and init blocks in source order.
     */
    private var mSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Built once on the first alert request and reused afterwards.
     */
    private var mAlertView: AlertView? = null
    /**
     * Created on the first trans-all tap made while accessibility is enabled.
     */
    private val handler: android.os.Handler by lazy { createHandler() }

    init {
        // 5000 asks for the accessibility alert; repeated requests are throttled
        mSubject.throttleFirst(800, TimeUnit.MILLISECONDS).subscribe {
            // Only 5000 is handled; any other value is ignored but still opens an 800 ms throttle
            // window.
            when (it) {
                5000 -> {
                    if (mAlertView == null) {
                        mAlertView = AlertView.Builder().setContext(this.context).build()
                    }
                    // The alert and its ACCESS_SHOW broadcast happen only when no alert is already
                    // showing, so a request arriving after the throttle window does not open a
                    // second one.
                    if (mAlertView?.isShowing == false) {
                        mAlertView?.show("whole")
                        localBroadcastManager.sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_ACCESS_SHOW").also { intent -> intent.putExtra("from", "whole") })
                    }
                }
            }
        }
    }

    /**
     * The ACTION_MENU_* values are local broadcast action names for listeners of this menu;
     * DICT_PACKAGE limits the camera, setting and dictionary intents to that package, and
     * GRAMMAR_SWITCH is the extra key carrying GRAMMAR_ON or GRAMMAR_OFF.
     */
    companion object {
        const val ACTION_MENU_CLICK_TRANS_ALL = "ACTION_MENU_CLICK_TRANS_ALL"
        const val ACTION_MENU_CLICK_SETTING = "ACTION_MENU_CLICK_SETTING"
        const val ACTION_MENU_CLICK_CLOSE = "ACTION_MENU_CLICK_CLOSE"
        const val ACTION_MENU_CLICK_MOVE = "ACTION_MENU_CLICK_MOVE"
        const val ACTION_MENU_CLICK_DICT = "ACTION_MENU_CLICK_DICT"
        const val ACTION_MENU_CLICK_GRAMMAR = "ACTION_MENU_CLICK_GRAMMAR"
        const val ACTION_MENU_CLICK_MORE = "ACTION_MENU_CLICK_MORE"
        const val GRAMMAR_SWITCH = "GRAMMAR_SWITCH"
        const val GRAMMAR_OFF = "grammar_off"
        const val GRAMMAR_ON = "grammar_on"
        const val DICT_PACKAGE = "com.cylerex.translate"
        const val ACTION_MENU_SHOW = "ACTION_MENU_SHOW"
        const val GLOBAL_TRANSLATE = "android.intent.action.GLOBAL_TRANSLATE"
        const val CAMERA_ACTION = "com.cylerex.translate.ACTION_FOR_CARMERA"
        const val SETTING_ACTION = "com.cylerex.translate.ACTION_FOR_SETTING"
    }
}
