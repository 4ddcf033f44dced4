/*
 * Turns a target locale string into a stream of CombinedTrans results for sourceText. When the
 * locale is "en", a CombinedTrans carrying grammar alerts is first produced through
 * TranslateSourceOnSubscribe. Those alerts are applied to sourceText, the edited text is
 * translated, and, when toLanguageTag is English, the translation is grammar-checked and its text
 * rewritten. Any other locale translates sourceText unchanged. Each stage passes one CombinedTrans
 * object along through flatMap and stores into it the target locale, then the Trans, then the
 * corrected result.
 */
package com.cylerex.overlay.translate

import android.content.Context
import android.util.Log
import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.grammar.GrammarNew
import com.cylerex.translate.repository.box.grammar.Operation
import com.cylerex.translate.repository.box.grammar.ResultsV2
import com.cylerex.translate.repository.box.grammar.operation
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.cylerex.translate.repository.grammar.GrammarRepo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.reactivestreams.Publisher

internal class TranslateTextMapper(
    val sourceText: String,
    val fromLanguageTag: String,
    val toLanguageTag: String,
    val context: Context
) :
    Function<String, Publisher<out CombinedTrans>> {

    override fun apply(targetLocale: String): Publisher<out CombinedTrans> {
        val combinedTrans = CombinedTrans()
        combinedTrans.setTargetLocale(targetLocale)
        // English source: apply the grammar corrections before translating,
        // then grammar-check the translation as well when the target is English.
        if (targetLocale == "en") {
            return Flowable.create(
                TranslateSourceOnSubscribe(this, combinedTrans),
                BackpressureStrategy.BUFFER
            )
                .flatMap { combinedTranslation ->
                    val sb = StringBuilder()
                    // If the grammar result, its results or its alerts are null or empty,
                    // sourceText is passed on with no edits.
                    if (combinedTranslation.getGrammarNew()?.results?.alerts.isNullOrEmpty()) {
                        sb.append(sourceText)
                    } else {
                        sb.append(sourceText)
                        // Alerts with a null or empty title are dropped. The rest are applied from
                        // the highest highlightBegin down, so an edit that changes the text's
                        // length never shifts offsets still to be applied. For example, with
                        // alerts at 2 and 12, replacing 12..15 first leaves index 2 pointing at
                        // the same character.
                        combinedTranslation.getGrammarNew()?.results?.alerts!!.filterNot {
                            it.title.isNullOrEmpty()
                        }.sortedByDescending { it.highlightBegin }.forEach {
                            when (it.operation) {
                                // Replace swaps the range from highlightBegin up to, but not
                                // including, highlightEnd for the first replacement. An alert
                                // without replacements is skipped.
                                Operation.Replace -> {
                                    if (!it.replacements.isNullOrEmpty()) {
                                        sb.replace(
                                            it.highlightBegin,
                                            it.highlightEnd,
                                            it.replacements?.get(0) ?: ""
                                        )
                                    }
                                }
                                // Add inserts the first replacement at highlightBegin and removes
                                // nothing. Operations other than Replace and Add leave the text as
                                // is.
                                Operation.Add -> {
                                    if (!it.replacements.isNullOrEmpty()) {
                                        val replacement = it.replacements?.get(0) ?: ""
                                        sb.insert(it.highlightBegin, replacement)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    Log.d("cjslog", "grammar new2:${sb.toString()}")
                    // Each Trans emitted for the edited text is stored into the same
                    // combinedTranslation, which is then emitted downstream.
                    translate(fromLanguageTag, toLanguageTag, sb.toString(), context)
                        .flatMap { trans ->
                            Flowable.create<CombinedTrans>({ emitter ->
                                combinedTranslation.setTrans(trans)
                                emitter.onNext(combinedTranslation)
                            }, BackpressureStrategy.BUFFER)
                        }
                }
                .flatMap { combinedTranslation ->
                    combinedTranslation.getTrans()?.result?.translation?.let {
                        // Locale.ENGLISH.language is "en", so this pass runs only for translations
                        // into English.
                        if (toLanguageTag == Locale.ENGLISH.language) {
                            val grammarRepo = GrammarRepo()
                            // runBlocking holds the current thread until the grammar check
                            // returns. Any Exception yields a GrammarNew with an empty alert list,
                            // which leaves the translation text unchanged.
                            val json: GrammarNew = try {
                                runBlocking {
                                    grammarRepo.requestGrammarCheck(it)
                                }
                            } catch (e: Exception) {
                                GrammarNew(
                                    ResultsV2(
                                        listOf()
                                    )
                                )
                            }
                            Log.d("cjslog", "grammar new3:${json}")
                            val sb = StringBuilder()
                            sb.append(it)
                            // The alerts are applied in the same descending-offset order as on the
                            // source text, so the insertions and replacements keep earlier offsets
                            // valid.
                            json.results?.alerts!!.filterNot {
                                it.title.isNullOrEmpty()
                            }.sortedWith(Comparator { o1, o2 -> o2.highlightBegin.compareTo(o1.highlightBegin) }).forEach {
                                when (it.operation) {
                                    Operation.Replace -> {
                                        if (!it.replacements.isNullOrEmpty()) {
                                            sb.replace(
                                                it.highlightBegin,
                                                it.highlightEnd,
                                                it.replacements?.get(0) ?: ""
                                            )
                                        }
                                    }
                                    Operation.Add -> {
                                        if (!it.replacements.isNullOrEmpty()) {
                                            val replacement = it.replacements?.get(0) ?: ""
                                            sb.insert(it.highlightBegin, replacement)
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            }
                            // Rebuilds the result with every field copied from the current one
                            // except the translation, which becomes the corrected text. It is then
                            // written back into the Trans held by combinedTranslation.
                            val transResult = Trans.Result(
                                combinedTranslation.getTrans()!!.result!!.code,
                                sb.toString(),
                                combinedTranslation.getTrans()!!.result!!.errorMessage,
                                combinedTranslation.getTrans()?.result!!.detectLang,
                                combinedTranslation.getTrans()?.result!!.isCached,
                                combinedTranslation.getTrans()?.result!!.source
                            )
                            combinedTranslation.getTrans()?.result = transResult
                        }
                    }
                    // combinedTranslation is emitted whether or not the English correction ran.
                    Flowable.create<CombinedTrans>({ emitter ->
                        Log.d("cjslog", "grammar new3:${combinedTranslation}")
                        emitter.onNext(combinedTranslation)
                    }, BackpressureStrategy.BUFFER)
                }
        }
        // For locales other than "en", sourceText is translated without grammar edits, and each
        // Trans is stored into the combinedTrans created above, which already holds the target
        // locale.
        return translate(fromLanguageTag, toLanguageTag, sourceText, context)
            .flatMap { trans ->
                Flowable.create<CombinedTrans>({ emitter ->
                    combinedTrans.setTrans(trans)
                    emitter.onNext(combinedTrans)
                }, BackpressureStrategy.BUFFER)
            }
    }
}
