/*
 * Each click sends WHAT_LIGHT_ENTER to FloatingStateMachine, the same message the touch listener
 * sends on release.
 */
package com.cylerex.overlay.view.menu

import android.view.View
import com.cylerex.overlay.state.FloatingStateMachine

internal object FloatingMenuEnterMenuClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
    }
}
