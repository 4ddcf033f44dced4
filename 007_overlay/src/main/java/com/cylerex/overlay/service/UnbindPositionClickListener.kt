/*
 * A dialog click listener whose onClick ignores both the dialog and the button and does nothing.
 */
package com.cylerex.overlay.service

import android.content.DialogInterface

object UnbindPositionClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
