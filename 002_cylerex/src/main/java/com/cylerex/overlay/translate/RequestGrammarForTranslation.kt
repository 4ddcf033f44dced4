/*
 * Runs a grammar check on the text of a translation result, or gives an empty check result when
 * there is no text.
 */
package com.cylerex.overlay.translate

import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.grammar.GrammarNew
import com.cylerex.translate.repository.box.grammar.ResultsV2
import com.cylerex.translate.repository.grammar.GrammarRepo

suspend fun requestGrammarForTranslation(repo: GrammarRepo, trans: Trans) =
    when (val translation = trans.result?.translation) {
        // A null result or a null translation skips the repository call.
        null -> GrammarNew(ResultsV2(emptyList()))
        else -> repo.requestGrammarCheck(translation)
    }
