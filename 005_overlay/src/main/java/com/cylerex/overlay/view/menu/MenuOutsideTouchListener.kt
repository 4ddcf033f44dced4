/*
 * Touch listener that sends light-enter to the state machine only for outside-touch events.
 */
package com.cylerex.overlay.view.menu

import android.view.MotionEvent
import android.view.View
import com.cylerex.overlay.state.FloatingStateMachine

internal object MenuOutsideTouchListener : View.OnTouchListener {
  override fun onTouch(v: View, event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_OUTSIDE) {
      FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
    }
    // It returns false for every event, so touches are never consumed.
    return false
  }
}
