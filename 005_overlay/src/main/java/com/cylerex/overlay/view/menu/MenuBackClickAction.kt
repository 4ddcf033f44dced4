/*
 * Back callback that sends light-enter to the state machine and returns true, so the key counts as
 * handled.
 */
package com.cylerex.overlay.view.menu

import com.cylerex.overlay.state.FloatingStateMachine

internal object MenuBackClickAction : () -> Boolean {
  override fun invoke(): Boolean {
    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
    return true
  }
}
