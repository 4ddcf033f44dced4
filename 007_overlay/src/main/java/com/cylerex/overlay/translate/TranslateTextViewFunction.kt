/*
 * Turns a target locale tag into a stream of CombinedTrans. For "en", a buffered Flowable built
 * from TranslateTextViewSubscribe emits a CombinedTrans. Its grammar alerts are applied to
 * sourceText in comparator order, and the corrected text is translated and passed through
 * TranslateCombinedMapper and then TranslateTextViewTransMapper. Any other tag sends sourceText
 * straight to translate and then TranslateOfflineMapper. The language tags, the context taken from
 * tvTranslation and the offline flag are passed the same way on both paths.
 */
package com.cylerex.overlay.translate

import android.util.Log
import android.widget.TextView
import com.cylerex.translate.repository.box.grammar.Operation
import com.cylerex.translate.repository.box.grammar.getOperation
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

internal class TranslateTextViewFunction(private val sourceText: String,
                                private val fromLanguageTag: String, private val toLanguageTag: String,
                                private val tvTranslation: TextView,  private val onlyOfflineTranslate: Boolean
): Function<String, Publisher<out CombinedTrans>> {
    override fun apply(it: String): Publisher<out CombinedTrans> {
        val combinedTrans = CombinedTrans()
        // The incoming tag is both stored as the target locale and used to pick the path, so a
        // single CombinedTrans seeds either branch.
        combinedTrans.targetLocale = it
        return if (it == "en") {

            // English source text gets the grammar corrections applied before it is translated
            return Flowable.create(TranslateTextViewSubscribe(this, combinedTrans), BackpressureStrategy.BUFFER).flatMap { combinedTrans ->
                    val trueText = StringBuilder()
                    // Null grammarNew, results or alerts and an empty list all fall here and leave
                    // the source text unchanged.
                    if (combinedTrans.grammarNew?.results?.alerts.isNullOrEmpty()) {
                        trueText.append(sourceText)
                    } else {
                        trueText.append(sourceText)
                        // The list was found non-empty above, and alerts whose title is null or
                        // empty are dropped.
                        combinedTrans.grammarNew?.results?.alerts!!.filter {
                            !it.title.isNullOrEmpty()
                        }.sortedWith(TranslateTextViewComparator()).forEach { alertsBean ->
                            when(alertsBean.getOperation()) {
                                Operation.Replace -> {
                                    if (!alertsBean.replacements.isNullOrEmpty()) {
                                        trueText.replace(alertsBean.highlightBegin, alertsBean.highlightEnd, alertsBean.replacements?.get(0) ?: "")
                                    }
                                }
                                Operation.Add -> {
                                    if (!alertsBean.replacements.isNullOrEmpty()) {
                                        // Add inserts the first replacement at highlightBegin and
                                        // ignores highlightEnd; alerts without replacements are
                                        // skipped.
                                        trueText.insert(alertsBean.highlightBegin, alertsBean.replacements?.get(0) ?: "")
                                    }
                                }
                                else -> {

                                }
                            }
                        }
                    }
                    Log.d("cjslog", "grammar new2:$trueText")
                    // This combinedTrans is the lambda parameter emitted by the subscribe
                    // callback, not the outer object, and it is what the mapper receives.
                    translate(fromLanguageTag, toLanguageTag, trueText.toString(), tvTranslation.context,onlyOfflineTranslate).flatMap(TranslateCombinedMapper(combinedTrans))
            }.flatMap(TranslateTextViewTransMapper)
        } else {
            translate(fromLanguageTag, toLanguageTag, sourceText, tvTranslation.context,onlyOfflineTranslate).flatMap(TranslateOfflineMapper(combinedTrans))
        }
    }
}
