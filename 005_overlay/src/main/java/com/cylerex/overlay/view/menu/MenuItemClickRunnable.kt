/*
 * Runnable that sends the highlight-enter message to the floating state machine each time it runs.
 */
package com.cylerex.overlay.view.menu

import com.cylerex.overlay.state.FloatingStateMachine

internal object MenuItemClickRunnable : Runnable {
  override fun run() {
    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
  }
}
