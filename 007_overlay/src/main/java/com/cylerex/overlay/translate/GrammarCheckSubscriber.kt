/*
 * A Flowable source that, on subscription, grammar-checks step.sourceText, which is the source
 * text rather than the translation. It stores the result in combinedTrans.grammarNew and emits
 * that object. The request blocks the subscribing thread through runBlocking. Any exception is
 * replaced by a GrammarNew with no alerts, so an item is still emitted.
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

class GrammarCheckSubscriber(
    private val step: TranslateForTextViewStep,
    private val combinedTrans: CombinedTrans
) : FlowableOnSubscribe<CombinedTrans> {
    override fun subscribe(emitter: FlowableEmitter<CombinedTrans>) {

        val repo = GrammarRepo()

        val result = try {
            runBlocking {
                repo.requestGrammarCheck(step.sourceText)
            }
        } catch (e: Exception) {
            GrammarNew(
                results = ResultsV2(
                    alerts = emptyList()
                )
            )
        }

        Log.d("cjslog", "grammar new:$result")

        // This mutates the instance passed at construction, so each subscription overwrites
        // grammarNew on the same object.
        combinedTrans.apply {
            grammarNew = result
        }
        emitter.onNext(combinedTrans)

    }


}
