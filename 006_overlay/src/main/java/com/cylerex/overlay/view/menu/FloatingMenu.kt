/*
 * Shows a full-screen overlay menu whose items sit at equal angles on a circle, and turns taps on
 * them into local broadcasts, state-machine messages and activity requests. enterMenu inflates the
 * view once and keeps it in menuView, adds it to the window, runs the grow-and-fade-in animation
 * and announces ACTION_MENU_SHOW. exitMenu starts a shrink-and-fade-out kept in exitAnimator, and
 * only the end of that animation removes the view and clears menuView, so the next enterMenu
 * inflates a fresh view. Calling enterMenu while an exit is running cancels the exit and keeps the
 * same view on screen.
 */
package com.cylerex.overlay.view.menu

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cylerex.overlay.R
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.view.FloatingManager
import com.cylerex.overlay.view.overlayViewParams

import java.util.Locale

class FloatingMenu constructor(val context: Context) {
    companion object {
        const val ACTION_MENU_CLICK_TRANS_ALL = "ACTION_MENU_CLICK_TRANS_ALL"
        const val ACTION_MENU_CLICK_SETTING = "ACTION_MENU_CLICK_SETTING"
        const val ACTION_MENU_CLICK_CLOSE = "ACTION_MENU_CLICK_CLOSE"
        const val ACTION_MENU_CLICK_MOVE = "ACTION_MENU_CLICK_MOVE"
        const val ACTION_MENU_CLICK_DICT = "ACTION_MENU_CLICK_DICT"
        const val ACTION_MENU_SHOW = "ACTION_MENU_SHOW"
    }

    /**
     * Both sizes read the same dimension in pixels, so the menu is placed as a square; they are
     * read on first use.
     */
    private val defaultHeight by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }
    private val defaultWidth by lazy {
        context.resources.getDimension(R.dimen.dp276)
    }
    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(context) }
    /**
     * Null until the first enterMenu, and null again once the exit animation has removed the view.
     */
    private var menuView: ViewGroup? = null
    /**
     * Kept so enterMenu can cancel a running exit before its end listener removes the view.
     */
    private var exitAnimator: Animator? = null
    /**
     * Runs on the main looper; used to delay message 110 after the translate-all item.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private fun createMenuView(context: Context): ViewGroup {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.layout_floating_menu, null) as ViewGroup

        val tvTransAll = v.findViewById<View>(R.id.tv_trans_all)
        val tvMove = v.findViewById<View>(R.id.tv_move)
        val tvSearch = v.findViewById<View>(R.id.tv_search)
        val tvClose = v.findViewById<View>(R.id.tv_close)
        val tvSetting = v.findViewById<View>(R.id.tv_setting)
        val tvDict = v.findViewById<View>(R.id.ib_dict)
        tvMove.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        tvClose.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        tvSearch.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        tvSetting.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        tvTransAll.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        tvDict.setOnClickListener { v: View -> this.onMenuItemClick(v) }
        // Returning false leaves touches unconsumed, so the click listener that enterMenu sets on
        // this view still fires.
        v.setOnTouchListener { _, _ -> false }
        (v as? MenuView)?.apply {
            // Only applies when the inflated root is a MenuView; otherwise no back handling is
            // wired here.
            setSetOnBackClickListener { FloatingStateMachine.sendMessage(110) }
        }
        // Hidden before the list is built, so the visibility check below leaves it out of the
        // circle.
        tvSearch.visibility = View.GONE
        ArrayList<View>().apply {
            add(tvTransAll)
            add(tvMove)
            if (tvSearch.visibility == View.VISIBLE) {
                add(tvSearch)
            }
            add(tvClose)
            add(tvSetting)
        }.also { array ->
            // Spread the items evenly around the circle
            val avg = 360F / array.size
            for (i in array.indices) {
                val angle = i * avg
                val lp = array[i].layoutParams as ConstraintLayout.LayoutParams
                lp.circleAngle = angle
            }
        }
        return v
    }

    private fun onMenuItemClick(view: View) {
        when (view.id) {
            R.id.tv_trans_all -> {
                // sendBroadcastSync delivers to matching receivers before returning, so they run
                // before ACTION_MENU_CLICK_TRANS_ALL is sent.
                localBroadcastManager.sendBroadcastSync(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN"))
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_TRANS_ALL)
                // Message 110 is posted 800 ms later on the main thread instead of being sent at
                // once.
                handler.postDelayed({ FloatingStateMachine.sendMessage(110) }, 800)
            }
            R.id.tv_move -> {
                // Sent in this order: message 110, then 140, then the move broadcast.
                FloatingStateMachine.sendMessage(110)
                FloatingStateMachine.sendMessage(140)
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_MOVE)
            }
            R.id.tv_search -> {

            }
            R.id.tv_close -> {
                // This branch sends only the two broadcasts and no state-machine message.
                sendAction(localBroadcastManager, "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_CLOSE")
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_CLOSE)
            }
            R.id.tv_setting -> {
                // Message 110 goes out before the activity request and the broadcast; the
                // dictionary item uses the same order.
                FloatingStateMachine.sendMessage(110)
                pendingStartActivity(view.context, "com.cylerex.translate.ACTION_FOR_MAIN")
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_SETTING)
            }
            R.id.ib_dict -> {
                FloatingStateMachine.sendMessage(110)
                pendingStartActivity(view.context, "com.cylerex.translate.ACTION_FOR_DICTIONARY")
                sendAction(localBroadcastManager, ACTION_MENU_CLICK_DICT)
            }
        }
    }

    fun enterMenu(context: Context) {
        val view = menuView ?: createMenuView(context).also {
            menuView = it
        }
        // A running exit is cancelled without removing the view. Returns early when already shown
        // and not exiting, so a second call neither adds the view twice nor replays the enter
        // animation or ACTION_MENU_SHOW.
        val exiting = exitAnimator?.isRunning == true
        // Listeners are removed first, because cancel also ends the animator, and its end callback
        // would remove the view.
        exitAnimator?.apply { removeAllListeners(); cancel() }
        if (view.isAttachedToWindow && !exiting) {
            return
        }
        // After a cut-short exit the view is still attached, so addMenuToWindow updates its layout
        // instead of adding it again.
        addMenuToWindow(view)
        // Taps on the background rather than on an item send message 110.
        view.setOnClickListener { FloatingStateMachine.sendMessage(110) }
        // The enter animation restarts from scale 0.3 even if the exit left the view partly
        // shrunk.
        animMenuEnter(view)
        sendAction(localBroadcastManager, ACTION_MENU_SHOW)
    }

    fun exitMenu() {
        menuView?.let {
            // Only starts the exit, and removal happens when it ends; with no menu this does
            // nothing.
            animMenuExit(it)
        }
    }

    private fun addMenuToWindow(view: View) {
        val p = overlayViewParams()
        getSize(view.context)
        // The window fills the screen from 0,0, and animMenuEnter positions the visible menu
        // inside it.
        p.width = ViewGroup.LayoutParams.MATCH_PARENT
        p.height = ViewGroup.LayoutParams.MATCH_PARENT
        p.x = 0
        p.y = 0

        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Failures are printed and swallowed, and enterMenu still runs the animation and sends
        // ACTION_MENU_SHOW.
        try {
            if (!view.isAttachedToWindow) {
                wm.addView(view, p)
            } else {
                wm.updateViewLayout(view, p)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeMenuFromWindow() {
        val view = this.menuView ?: return
        if (!view.isAttachedToWindow) {
            return
        }
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        try {
            // Removes synchronously, so the view is detached when this returns.
            wm.removeViewImmediate(view)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared even when removal threw, so the next enterMenu inflates a new view.
        menuView = null
    }

    /**
     * Two-phase entry: in 40 ms the menu pops to 0.18 scale and 0.3 alpha at the floating button,
     * then over 200 ms it grows to full size while moving to its final spot.
     */
    private fun animMenuEnter2(menuView: View) {
        val root = menuView.findViewById<View>(R.id.floating_menu)
        val scaleXAnim1 = ObjectAnimator.ofFloat(root, "scaleX", 0f, 0.18f)
        val scaleYAnim1 = ObjectAnimator.ofFloat(root, "scaleY", 0f, 0.18f)
        val alphaAnim1 = ObjectAnimator.ofFloat(root, "alpha", 0f, 0.3f)

        val locationOfScreen = IntArray(2)
        FloatingManager.getLocationOnScreen(locationOfScreen)
        val size = getSize(menuView.context)

        // The start point is the floating button's screen position shifted 20 px right and down.
        val offset = 20
        val startX = locationOfScreen[0].toFloat() + offset
        val startY = locationOfScreen[1].toFloat() + offset
        var endX = (size.x - defaultWidth) / 2
        val endY = ((size.y - defaultHeight) / 3.0f)
        // In right-to-left locales the x offset is mirrored.
        if (isRtl()) {
            endX = size.x - defaultWidth - endX
        }
        root.x = startX
        root.y = startY
        // Pivot on the left edge, so the first phase grows rightward from the start point.
        root.pivotX = 0.0f

        val set1 = AnimatorSet()
        set1.playTogether(scaleXAnim1, scaleYAnim1, alphaAnim1)

        val scaleXAnim2 = ObjectAnimator.ofFloat(root, "scaleX", 0.18f, 1f)
        val scaleYAnim2 = ObjectAnimator.ofFloat(root, "scaleY", 0.18f, 1f)
        val alpha2 = ObjectAnimator.ofFloat(root, "alpha", 0.3f, 1f)
        val translationX = ObjectAnimator.ofFloat(root, "translationX", startX, endX)
        val translationY = ObjectAnimator.ofFloat(root, "translationY", startY, endY)
        val set2 = AnimatorSet()
        set2.playTogether(scaleXAnim2, scaleYAnim2, alpha2, translationX, translationY)

        val anims = AnimatorSet()
        set1.duration = 40
        set2.duration = 200
        // set1 finishes before set2 starts, 240 ms in all.
        anims.play(set1).before(set2)

        anims.interpolator = AccelerateDecelerateInterpolator()
        anims.start()
    }

    private fun isRtl(): Boolean {
        // Uses the default locale's direction, not the layout direction set on the view.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    private fun animMenuEnter(menuView: View) {
        val root = menuView.findViewById<View>(R.id.floating_menu)

        val size = getSize(menuView.context)
        // For example, width 1080 and a 828 px menu give endX (1080 - 828) / 2 = 126; in RTL, 1080
        // - 828 - 126 = 126 again. Height 2340 gives endY (2340 - 828) / 3 = 504.
        var endX = (size.x - defaultWidth) / 2
        val endY = ((size.y - defaultHeight) / 3.0f)
        if (isRtl()) {
            endX = size.x - defaultWidth - endX
        }
        root.x = endX
        root.y = endY
        // Pivot at the centre of the square menu.
        root.pivotX = defaultWidth / 2
        root.pivotY = defaultHeight / 2

        // These three animators target the whole menuView, not root, and run together for 200 ms.
        val scaleXAnim1 = ObjectAnimator.ofFloat(menuView, "scaleX", 0.3f, 1f)
        val scaleYAnim1 = ObjectAnimator.ofFloat(menuView, "scaleY", 0.3f, 1f)
        val alphaAnim1 = ObjectAnimator.ofFloat(menuView, "alpha", 0.3f, 1f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnim1, scaleYAnim1, alphaAnim1)
        animatorSet.duration = 200
        animatorSet.start()
    }

    private fun animMenuExit(menuView: View) {
        // Shrinks to 0.3 while fading fully out over 200 ms.
        val scaleXAnim1 = ObjectAnimator.ofFloat(menuView, "scaleX", 1f, 0.3f)
        val scaleYAnim1 = ObjectAnimator.ofFloat(menuView, "scaleY", 1f, 0.3f)
        val alphaAnim1 = ObjectAnimator.ofFloat(menuView, "alpha", 1f, 0f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnim1, scaleYAnim1, alphaAnim1)
        animatorSet.duration = 200
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // The only path that removes the view; enterMenu strips this listener before
                // cancelling, so a cancelled exit keeps the view.
                removeMenuFromWindow()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }
        })
        // Stored before start so that enterMenu can find it while it runs.
        exitAnimator = animatorSet
        animatorSet.start()
    }
}
