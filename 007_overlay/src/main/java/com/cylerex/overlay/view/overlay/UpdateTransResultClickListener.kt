/*
 * On click, opens the grammar-check result screen with the grammar data and the response's source
 * text, then removes the overlay content. The intent action and extra keys match the GRAMMAR_*
 * constants in OverlayImpl, and FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity
 * context.
 */
package com.cylerex.overlay.view.overlay

import android.content.Intent
import android.graphics.Rect
import android.view.View
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.repository.box.grammar.GrammarNew

private class UpdateTransResultClickListener(
    private val grammarNew: GrammarNew,
    private val overlayView: SimpleOverlayView,
    private val location: Rect,
    private val response: TransResponse
) : View.OnClickListener {
    override fun onClick(view: View) {
        view.context.startActivity(Intent("com.cylerex.translate.GRAMMAR_CHECK_RESULT").apply {
            putExtra("grammar_result", grammarNew)
            putExtra("grammar_source", response.sourceText)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        overlayView.removeContentView()
    }
}
