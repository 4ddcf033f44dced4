/*
 * Removes the floating view from the window once its hide animation ends, and clears its
 * id_floating tag so the view no longer reads as added.
 */
package com.cylerex.inner.overlay.view

import android.animation.Animator
import com.cylerex.inner.overlay.R

internal class FloatingManagerAnimHideListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        // The attachment check skips removal for a view already detached, because
        // removeViewImmediate throws for a view the window manager does not hold.
        if (FloatingManager.floatingView.isAttachedToWindow) {
            FloatingManager.windowManager.removeViewImmediate(FloatingManager.floatingView)
            FloatingManager.floatingView.setTag(R.id.id_floating, null)
        }
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

}
