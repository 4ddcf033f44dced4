/*
 * Turns a detected input language into a stream of CombinedTrans for edit-text translation. When
 * the detected locale is "en", LocaleEnEmitter supplies a grammar result, and the alerts it
 * carries are applied to sourceText to build a corrected string. That string is translated, the
 * result goes through CombinedTransTranslator, and GrammarResultFlatMap does a final step; this
 * chain runs on an io thread and delivers on the main thread. Any other locale skips grammar and
 * sends sourceText straight to translate, followed by TranslateFallbackFlatMap.
 */
package com.cylerex.overlay.translate

import android.content.Context
import android.util.Log
import com.cylerex.translate.repository.box.grammar.Operation
import com.cylerex.translate.repository.box.grammar.getOperation
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

//自动翻译成目标语言
internal class EditTextLocaleMapper(
    val sourceText: String,
    val fromLanguageTag: String?,
    val toLanguageTag: String,
    val context: Context
) : Function<String, Publisher<out CombinedTrans>> {
    override fun apply(locale: String): Publisher<out CombinedTrans> {
        // A fresh CombinedTrans is made on every call and tagged with the detected code before
        // either branch uses it.
        val combinedTrans = CombinedTrans()
        combinedTrans.targetLocale = locale
        return if (locale == "en" ) {  //输入语言是en时先做语法检查
            Flowable.create<CombinedTrans>(
                LocaleEnEmitter(this@EditTextLocaleMapper, combinedTrans),
                BackpressureStrategy.BUFFER
            )
                .flatMap {
                    val sb = StringBuilder()

                    // With no alerts, or with no grammar result at all, the source text is
                    // translated unchanged.
                    if (it.grammarNew?.results?.alerts.isNullOrEmpty()) {
                        sb.append(sourceText)
                    }
                    else{
                        sb.append(sourceText)
                        //应该倒数遍历，否则会打乱位置
                        it.grammarNew?.results?.alerts!!.filterNot {
                            it.title.isNullOrEmpty()    //剔除标题为空的语法结果
                        }.sortedByDescending { it.highlightBegin }.forEach {
                            val alertOperation = getOperation(it)
                            when (alertOperation) {
                                Operation.Replace -> {
                                    //拼接后的替换
                                    if (it.replacements?.isNotEmpty() == true) {
                                        // Only the first replacement is used; the span from
                                        // highlightBegin to highlightEnd is swapped for it, so the
                                        // text can grow or shrink.
                                        val target = it.replacements?.get(0) ?: ""
                                        sb.replace(it.highlightBegin, it.highlightEnd, target)
                                    }
                                }
                                Operation.Add -> {
                                    if (it.replacements?.isNotEmpty() == true) {
                                        val target = it.replacements?.get(0) ?: ""
                                        // An Add alert inserts the first replacement at
                                        // highlightBegin without removing any characters.
                                        sb.insert(it.highlightBegin, target)
                                    }

                                }
                                else -> {
                                    //其他操作不处理
                                }
                            }
                        }
                    }
                    Log.d("cjslog", "grammar new2:${sb.toString()}")
                    // The corrected text, not the original, is what gets translated, and
                    // CombinedTransTranslator is built with the grammar-bearing CombinedTrans.
                    return@flatMap translate(
                        fromLanguageTag,
                        toLanguageTag,
                        sb.toString(),
                        context
                    ).flatMap(CombinedTransTranslator(it))
                }
                .flatMap(GrammarResultFlatMap(this@EditTextLocaleMapper))
                .subscribeOn(
                    Schedulers.io(),
                    true
                )
                .observeOn(AndroidSchedulers.mainThread())
        } else {
            // Non-English input skips the grammar step, and no schedulers are set on this branch.
            translate(fromLanguageTag, toLanguageTag, sourceText, context).flatMap(
                TranslateFallbackFlatMap(combinedTrans)
            )
        }
    }
}
