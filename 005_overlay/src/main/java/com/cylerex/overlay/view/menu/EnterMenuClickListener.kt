/*
 * Stateless click listener that sends the light-enter message to the floating state machine for
 * any clicked view.
 */
package com.cylerex.overlay.view.menu

import android.view.View
import com.cylerex.overlay.state.FloatingStateMachine

internal object EnterMenuClickListener : View.OnClickListener {
  override fun onClick(view: View) {
    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
  }
}
