package com.cylerex.overlay.translate

import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.cylerex.translate.repository.grammar.GrammarRepo

/**
 * Returns whatever requestGrammarCheck returns for the given text, with no preprocessing.
 */
suspend fun checkGrammar(repo: GrammarRepo, sourceText: String) =
    repo.requestGrammarCheck(sourceText)

/**
 * Records the text on the combined translation before checking its grammar.
 */
suspend fun checkGrammarForCombinedTrans(combinedTrans: CombinedTrans, grammarResult: String, repo: GrammarRepo) =
    run {
        // Set before the request so the combined translation holds the checked text even if the
        // grammar check fails.
        combinedTrans.grammarSourceText = grammarResult
        repo.requestGrammarCheck(grammarResult)
    }
