/*
 * Sends WHAT_LIGHT_ENTER to FloatingStateMachine when a finger lifts off the view, and returns
 * false so the touch stays unconsumed for other handlers.
 */
package com.cylerex.overlay.view.menu

import android.view.MotionEvent
import android.view.View
import com.cylerex.overlay.state.FloatingStateMachine

internal object FloatingMenuCreateMenuViewTouchListener : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        return false
    }
}
