/*
 * Runs a grammar pass over a translation and rewrites it in place before passing it on. It acts
 * only when step.toLanguageTag equals the English language code and the CombinedTrans has
 * translation text. GrammarRepo returns alerts for that text, and their Replace and Add edits are
 * applied through a StringBuilder. A new Trans.Result carrying the edited text is then stored back
 * on the same CombinedTrans object, which a Flowable emits on subscription. If the request fails,
 * an empty alert list is used, so the translation passes through unchanged.
 */
package com.cylerex.overlay.translate

import android.util.Log
import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.grammar.GrammarNew
import com.cylerex.translate.repository.box.grammar.Operation
import com.cylerex.translate.repository.box.grammar.ResultsV2
import com.cylerex.translate.repository.box.grammar.getOperation
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.cylerex.translate.repository.grammar.GrammarRepo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import kotlinx.coroutines.runBlocking
import org.reactivestreams.Publisher
import java.util.Locale

class GrammarCheckFunction(
    private val step: TranslateForTextViewStep,
) : Function<CombinedTrans, Publisher<out CombinedTrans>> {


    override fun apply(combinedTrans: CombinedTrans): Publisher<out CombinedTrans> {

        combinedTrans.trans?.result?.translation?.let {
            // The comparison is an exact string match against "en", so only a tag equal to that
            // string triggers the check.
            if (step.toLanguageTag == Locale.ENGLISH.language) {
                val translation = it

                val repo = GrammarRepo()

                val result = try {
                    // runBlocking holds the calling thread until the suspend request returns.
                    runBlocking {
                        repo.requestGrammarCheck(translation)
                    }
                } catch (e: Exception) {
                    GrammarNew(
                        results = ResultsV2(
                            alerts = emptyList()
                        )
                    )
                }

                Log.d("cjslog", "grammar new3:$result")



                val sb = StringBuilder()
                sb.append(translation)

                // Alerts with a null or empty title are dropped. Sorting by descending
                // highlightBegin applies edits from the end of the text backwards, so earlier
                // offsets stay valid. For example, with alerts at 0 and 4, replacing 0..1 with
                // "an" first would shift the old offset 4 to 5.
                val sortList = result.results?.alerts!!
                    .filter { alert -> !alert.title.isNullOrEmpty() }
                    .sortedByDescending { alert ->
                        alert.highlightBegin
                    }

                sortList.forEach { alert ->
                    when(getOperation(alert)){
                        Operation.Replace->{
                            // Alerts without any replacement are skipped, and only the first
                            // replacement is used.
                            if(alert.replacements.isNullOrEmpty())return@forEach
                            val start = alert.highlightBegin
                            val end = alert.highlightEnd
                            val content = alert.replacements?.get(0)?:""
                            // StringBuilder.replace swaps the half-open range [start, end) for the
                            // new content, whatever its length.
                            sb.replace(start,end,content)
                            
                        }
                        Operation.Add->{
                            if(alert.replacements.isNullOrEmpty())return@forEach
                            val content = alert.replacements?.get(0)?:""
                            // Add inserts at highlightBegin without removing anything;
                            // highlightEnd is not used here.
                            sb.insert(alert.highlightBegin,content)
                        }
                        else->{}
                    }

                }

                // Every field except translation is copied from the old result, so only the text
                // changes.
                val newTransResult = Trans.Result(
                    code = combinedTrans.trans!!.result!!.code,
                    translation = sb.toString(),
                    errorMessage = combinedTrans.trans!!.result!!.errorMessage,
                    detectLang = combinedTrans.trans?.result!!.detectLang,
                    isCached = combinedTrans.trans?.result!!.isCached,
                    source = combinedTrans.trans?.result!!.source
                )

                combinedTrans.trans?.result=newTransResult
            }

        }


        // Emits the same CombinedTrans object, edited or not, once for each subscriber.
        return Flowable.create(FlowableOnSubscribe<CombinedTrans> { emitter ->

            Log.d("cjslog", "grammar new3:$combinedTrans")
            emitter.onNext(combinedTrans)
        }, BackpressureStrategy.BUFFER)
    }
}
