/*
 * Copies a compound button's checked state into FloatingStateMachine's grammar-check flag, then
 * sends the state machine message 110.
 */
package com.cylerex.overlay.view.menu

import android.widget.CompoundButton
import com.cylerex.overlay.state.FloatingStateMachine

object GrammarCheckListener : CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean){
        FloatingStateMachine.grammarCheckEnable = isChecked
        // Sent after the flag is set, so handling of this message can read the new value.
        FloatingStateMachine.sendMessage(110)
    }
}
