/*
 * Shows and hides one full-screen loading overlay through WindowManager, and builds the overlay
 * window parameters used elsewhere. A single inflated view is cached at file level and shared by
 * every call. showLoadingView attaches it once and starts an endless vertical sweep on its
 * animation child, and hideLoadingView cancels that animator and detaches the view.
 * markHideLoadingView asks for a deferred hide by setting a tag, which the animator's repeat
 * callback checks so the view goes away only when a sweep completes. While the view is shown, a
 * back key listener is installed on it if it is a WrapConstraintLayout.
 */
package com.cylerex.inner.media.projection.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Toast

import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.tools.isNetworkConnected
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.translate.language.R as LanguageR

/**
 * Static reference to a View, which lint reports as a possible leak; it lives until clear() drops
 * it.
 */
@SuppressLint("StaticFieldLeak")
private var cacheLoadView: View? = null
/**
 * Only the most recently started animator is kept, and this is the one hideLoadingView cancels.
 */
private var loadAnimator: ObjectAnimator? = null

/**
 * Inflates the loading layout with the MaterialComponents theme on first use and returns that same
 * instance afterwards. The theme wrapper is built on every call but is only used when inflating.
 */
private fun getLoadView(ctx: Context): View {
    val contextThemeWrapper = ContextThemeWrapper(
        ctx,
        LanguageR.style.Theme_MaterialComponents
    )
    var loadView = cacheLoadView
    if (loadView == null) {
        cacheLoadView = LayoutInflater.from(contextThemeWrapper)
            .inflate(R.layout.gt_mp_layout_loading, null)
        loadView = cacheLoadView
    }
    return loadView!!
}

internal fun Context.showLoadingView() {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layoutParamsType =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    val layoutParamsFlags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL.or(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
    val layoutParams = WindowManager.LayoutParams(
        layoutParamsType, layoutParamsFlags, PixelFormat.TRANSLUCENT
    )
    layoutParams.x = 0
    layoutParams.y = 0
    try {
        // addView on a view that already has a parent throws, so a second show while visible only
        // reinstalls the key listener below.
        if (getLoadView(this).parent == null) {
            wm.addView(getLoadView(this), layoutParams)
            val mav =
                getLoadView(this).findViewById<View>(R.id.mp_animation_view)
            // Moves the child from 400 px above its place down by the screen height in pixels,
            // restarting every 2000 ms; on a 2400 px screen that is (2400+400)/2000 = 1.4 px per
            // ms.
            val animatorUpand = ObjectAnimator.ofFloat(
                mav,
                "translationY",
                -400f,
                applicationContext.resources.displayMetrics.heightPixels.toFloat()
            )
            animatorUpand.repeatMode = ValueAnimator.RESTART
            animatorUpand.repeatCount = ValueAnimator.INFINITE
            animatorUpand.duration = 2000
            animatorUpand.interpolator = LinearInterpolator()
            animatorUpand.start()
            loadAnimator = animatorUpand
            animatorUpand.addListener(object : Animator.AnimatorListener{
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {

                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {
                    // a pending hide request is honoured at the end of a sweep
                    val tag = getLoadView(this@showLoadingView).getTag(R.id.mp_animation_view)
                    if (tag != null){
                        hideLoadingView()
                    }
                }

            })
        }
        // The loading params leave out FLAG_NOT_FOCUSABLE, so this window can take key focus and
        // receive the back key.
        if (getLoadView(this) is WrapConstraintLayout) {
            (getLoadView(this) as WrapConstraintLayout).onKeyCustomListener = View.OnKeyListener { v, keyCode, event ->
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {
                        // Back is always consumed. The overlay is hidden unless
                        // stopGlobalTranslate returns true, and a null context also hides it.
                        if (v?.context?.let { GlobalTranslateApi.stopGlobalTranslate(it) } != true) {
                            hideLoadingView()
                        }
                        true
                    }
                    else -> false
                }
            }
        }
    } catch (e: Exception) {
        // If attaching or animating fails, the hide path undoes whatever part was already
        // attached.
        e.printStackTrace()
        hideLoadingView()
    }
}

/**
 * Shows a long toast, choosing between the two messages by isNetworkConnected().
 */
internal fun Context.ocrFailed() {
    if (isNetworkConnected()) {
        Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show()
    }
}

/**
 * Shows the same toast as ocrFailed.
 */
internal fun Context.translateFailed() {
    ocrFailed()
}

internal fun Context.hideLoadingView() {
    try {
        // The tag stays on the cached view between shows, so clearing it here keeps an old mark
        // from hiding the next show at its first repeat.
        getLoadView(this).setTag(R.id.mp_animation_view, null)
        loadAnimator?.cancel()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // removeViewImmediate detaches synchronously, and the parent check makes a hide without a
        // prior show a no-op.
        if (getLoadView(this).parent != null) {
            wm.removeViewImmediate(getLoadView(this))
        }
        if (getLoadView(this) is WrapConstraintLayout) {
            (getLoadView(this) as WrapConstraintLayout).onKeyCustomListener = null
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Requests a deferred hide: the view stays until the running sweep next repeats, at most one 2000
 * ms cycle later.
 */
internal fun Context.markHideLoadingView() {
    try {
        getLoadView(this).setTag(R.id.mp_animation_view, "mark")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * These params add FLAG_NOT_FOCUSABLE on top of the loading window's flags, so windows using them
 * take no key focus.
 */
internal fun getOverlayParams() = WindowManager.LayoutParams(
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT
).apply {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On API 30 and up both branches run and ALWAYS replaces SHORT_EDGES, while API 28–29 keep
    // SHORT_EDGES.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}

/**
 * Only the cached reference is dropped, so the next getLoadView inflates a fresh view; a view
 * still attached is not removed here.
 */
internal fun Context.clear() {
    cacheLoadView = null
}
