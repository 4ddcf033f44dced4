/*
 * On click, opens the grammar-check result screen through an implicit intent that carries the
 * grammar data and the source text, then removes the overlay content. FLAG_ACTIVITY_NEW_TASK is
 * set because the start may come from a non-activity context.
 */
package com.cylerex.overlay.view.overlay

import android.content.Intent
import android.view.View
import com.cylerex.translate.repository.box.grammar.GrammarNew

private class PostTranslateClickListener(
    private val grammarNew: GrammarNew,
    private val overlayView: SimpleOverlayView,
    private val sourceText: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        view.context.startActivity(Intent("com.cylerex.translate.GRAMMAR_CHECK_RESULT").apply {
            putExtra("grammar_result", grammarNew)
            putExtra("grammar_source", sourceText)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        overlayView.removeContentView()
    }
}
