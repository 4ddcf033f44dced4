/*
 * Back-key handler that detaches a view from its owner's window manager, and also the owner's
 * grammarDetailView when that is attached; it returns true only when the view was attached and
 * removal did not throw.
 */
package com.cylerex.overlay.view.overlay

import android.view.View

class BackClickRemover(private val view: View, private val owner: EditTextOverlayView) : BaseOverlayView.BackClickListener {
    override fun onBackClickListener(): Boolean {
        return try {
            if (view.isAttachedToWindow) {
                owner.windowManager.removeView(view)
                if (owner.grammarDetailView.isAttachedToWindow) {
                    owner.windowManager.removeView(owner.grammarDetailView)
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
