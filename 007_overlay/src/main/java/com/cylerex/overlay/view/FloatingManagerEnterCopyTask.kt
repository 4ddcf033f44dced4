/*
 * Sends WHAT_LIGHT_ENTER when run, but only if the state machine is still in CopyState. If copy
 * mode has already ended, running it does nothing.
 */
package com.cylerex.overlay.view

import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.state.FloatingStateMachine.FloatingState

internal object FloatingManagerEnterCopyTask : Runnable {

    override fun run() {
        val state = FloatingStateMachine.currentState()
        if (state is FloatingState.CopyState) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
    }
}
