/*
 * Runs a grammar check on the owner's source text when subscribed, stores the result on the given
 * CombinedTrans and emits that same object. The repository's suspending call runs under
 * runBlocking, so it blocks whichever thread subscribes.
 */
package com.cylerex.overlay.translate

import android.util.Log
import com.cylerex.translate.repository.box.grammar.GrammarNew
import com.cylerex.translate.repository.box.grammar.ResultsV2
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.cylerex.translate.repository.grammar.GrammarRepo
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import kotlinx.coroutines.runBlocking

internal class GrammarCheckSubscribe(
    private val owner: GrammarCheckFlatMap,
    private val combinedTrans: CombinedTrans
) :
    FlowableOnSubscribe<CombinedTrans> {

    override fun subscribe(emitter: FlowableEmitter<CombinedTrans>) {
        val grammarRepo = GrammarRepo()
        val grammarNew = try {
            runBlocking { grammarRepo.requestGrammarCheck(owner.sourceText) }
        } catch (e: Exception) {
            // Any exception becomes an empty result list, so the stream still emits instead of
            // signalling an error.
            GrammarNew(ResultsV2(listOf()))
        }
        Log.d("cjslog", "grammar new:$grammarNew")
        combinedTrans.grammarNew = grammarNew
        emitter.onNext(combinedTrans)
    }
}
