/*
 * Binder subclass that carries a grammar result and its source text, kept from shrinking by @Keep.
 */
package com.cylerex.overlay.view.overlay

import android.os.Binder

import androidx.annotation.Keep

import com.cylerex.translate.repository.box.grammar.GrammarNew

@Keep
data class GrammarBinder(
    var grammarNew: GrammarNew? = null,
    var grammarSourceText: String? = null
): Binder()
