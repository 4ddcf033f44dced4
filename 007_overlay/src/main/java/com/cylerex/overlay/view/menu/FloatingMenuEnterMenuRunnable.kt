/*
 * When run, animates the given MotionLayout to the end state of its current transition.
 */
package com.cylerex.overlay.view.menu

import androidx.constraintlayout.motion.widget.MotionLayout

internal class FloatingMenuEnterMenuRunnable(private val menuView:MotionLayout): Runnable {

    override fun run() {
        menuView.transitionToEnd()
    }
}
