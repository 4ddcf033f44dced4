/*
 * Runs overlay text translation through RxJava Flowables, with an optional grammar-check pass
 * around the translation. The two text-view entry points share translateForTextView, which cancels
 * the view's earlier request held in a view tag, binds the new one to the view and wraps each
 * Trans in a CombinedTrans. translateForEditText either translates directly, or first identifies
 * the language with ML Kit, grammar-checks English source text or English translations, applies
 * the suggested edits and delivers on the main thread. The private translate maps language tags to
 * engine codes, builds and reports a Trans, and hands it to the linked translation call.
 */
package com.cylerex.overlay.translate

import android.content.Context
import android.util.Log
import android.widget.TextView
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.datareport.report2Server
import com.cylerex.datareport.reportStartTrans
import com.cylerex.overlay.R
import com.cylerex.tengine.Trans
import com.cylerex.tengine.lang.languageTagToLangMap
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.repository.box.grammar.GrammarNew
import com.cylerex.translate.repository.box.grammar.Operation
import com.cylerex.translate.repository.box.grammar.ResultsV2
import com.cylerex.translate.repository.box.grammar.getOperation
import com.cylerex.translate.repository.box.translate.CombinedTrans
import com.cylerex.translate.repository.grammar.GrammarRepo
import com.cylerex.translator.link.translate
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Translates for a text view after clearing it, and turns any error into an error CombinedTrans so
 * onNext receives both results and failures.
 */
fun translateForDetect(
    tvTranslation: TextView,
    sourceText: String,
    sourceLanguageTag: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans?>,
    needGrammarCheck:Boolean
): Disposable {
    // Clears the old text so a previous result does not stay visible while the new request runs.
    tvTranslation.text = ""

    val fromLanguageTag = sourceLanguageTag

    // Errors are not forwarded as errors: a Trans from "auto" to the target carries an error
    // Result with the throwable's message, and it is wrapped as a CombinedTrans and passed to
    // onNext.
    val onError = Consumer<Throwable?> {
        it?.printStackTrace()
        val trans = Trans("auto", toLanguageTag, sourceText)
        trans.result = Trans.Result(
            4,
            errorMessage = it?.message
        )
        val combinedTrans = CombinedTrans()
        combinedTrans.trans = trans
        onNext.accept(combinedTrans)
    }

    return translateForTextView(
        tvTranslation,
        fromLanguageTag,
        toLanguageTag,
        sourceText,
        onNext,
        onError,
        false,
        needGrammarCheck
    )
}



/**
 * Same path as translateForDetect, but failures go to the caller's onError and the view's current
 * text is left as it is.
 */
fun translateForAllNodes(
    tvTranslation:TextView,
    sourceText: String,
    sourceLanguageTag: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans?>,
    onError: Consumer<Throwable?>,
    needGrammarCheck: Boolean
): Disposable{
    val fromLanguageTag = sourceLanguageTag
    return translateForTextView(
        tvTranslation,
        fromLanguageTag,
        toLanguageTag,
        sourceText,
        onNext,
        onError,
        false,
        needGrammarCheck
    )
}

/**
 * The Disposable stored under R.id.id_translation_view_disposable is the per-view handle that lets
 * a newer request cancel the older one.
 */
private fun translateForTextView(
    tvTranslation:TextView,
    fromLanguageTag: String? = null,
    toLanguageTag: String,
    sourceText: String,
    onNext: Consumer<CombinedTrans?>,
    onError: Consumer<Throwable?>,
    onlyOfflineTranslate:Boolean = false,
    needGrammarCheck:Boolean
): Disposable{
    //清除上一个任务
    (tvTranslation.getTag(R.id.id_translation_view_disposable) as? Disposable)?.let {
        // Disposing the older subscription stops its callbacks, so a slower earlier request cannot
        // overwrite the newer result.
        if(!it.isDisposed){
            it.dispose()
        }
    }

    val context = tvTranslation.context

    // report2Server runs for each emitted Trans before wrapping, so reporting happens per emission
    // rather than once per call.
    val flowable = translate(fromLanguageTag, toLanguageTag, sourceText, context, onlyOfflineTranslate).map {
        it.report2Server()
        CombinedTrans().also { combinedTrans ->
            combinedTrans.trans = it
        }
    }

    // bindToLifecycle ties the subscription to the view, so it is disposed when the view is
    // detached.
    val disposable =flowable.bindToLifecycle(tvTranslation)
        .subscribe(onNext, onError)

    // Stored after subscribing so the next call for this view can find and dispose it.
    tvTranslation.setTag(R.id.id_translation_view_disposable,disposable)
    return disposable
}

/**
 * With needGrammarCheck false this is a plain translate-and-report; with it true the steps are
 * language detection, grammar correction of English source or English output, translation, and
 * delivery on the main thread.
 */
fun translateForEditText(
    sourceText: String,
    sourceLanguageTag: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    context: Context,
    needGrammarCheck:Boolean
):Disposable{
    val flowable =
        if(needGrammarCheck){
            Flowable.create(FlowableOnSubscribe<String> {
               // runBlocking blocks the io thread chosen by subscribeOn below until ML Kit
               // answers; a detection failure thrown here is caught by Flowable.create and reaches
               // onError.
               val result = runBlocking { detectLanguage(sourceText) }
                it.onNext(result)
            }, BackpressureStrategy.BUFFER)
                .flatMap {
                    val combinedTrans = CombinedTrans()
                    // The detected code is kept as sourceLocale and the caller's tag as
                    // targetLocale.
                    combinedTrans.sourceLocale = it
                    combinedTrans.targetLocale = toLanguageTag
                    var fromLanguage = sourceLanguageTag
                    // "und" keeps the caller's tag; otherwise a "-Latn" suffix is cut off, e.g.
                    // "xx-Latn" becomes "xx", while "fr" stays "fr" because substringBefore
                    // returns its second argument when the delimiter is absent.
                    if(it != "und"){
                        fromLanguage = it.substringBefore("-Latn",it)
                    }
                    if(it == "en"){//英文翻译 比较是否有语法检查
                        //语法勾选后，进行语法检测 先语法检测，然后翻译
                        Flowable.create(FlowableOnSubscribe<CombinedTrans>{
                                val grammarRepo = GrammarRepo()
                                // A failing grammar request becomes an empty alert list, so
                                // translation still runs on the unmodified source.
                                val grammarNew = try {
                                    combinedTrans.grammarSourceText = sourceText
                                    runBlocking { grammarRepo.requestGrammarCheck(sourceText) }
                                } catch (e: Exception) {
                                    GrammarNew(ResultsV2(emptyList()))
                                }

                                Log.d("cjslog","grammar new:$grammarNew")
                                combinedTrans.grammarNew = grammarNew
                            it.onNext(combinedTrans)
                                // Logged after emitting; alert_count is "0" when results or alerts
                                // are null.
                                logEvent("GR_before_text_trans", hashMapOf("alert_count" to (grammarNew.results?.alerts?.size?:0).toString()))
                        },BackpressureStrategy.BUFFER).flatMap {
                            var text = StringBuilder()
                            // With no alerts the text to translate is the source unchanged.
                            if(it.grammarNew?.results?.alerts.isNullOrEmpty()){
                                text.append(sourceText)
                            }else{
                                text.append(sourceText)
                                 // Only alerts with a title are applied, from the highest
                                 // highlightBegin down so earlier offsets stay valid: with alerts
                                 // at 10 and 2, editing at 10 first leaves position 2 unmoved,
                                 // while the reverse order would shift the later range by the
                                 // length change.
                                 it.grammarNew?.results?.alerts!!.filter {
                                     !it.title.isNullOrEmpty()
                                }.sortedByDescending {
                                    it.highlightBegin
                                }.forEach {
                                     // Replace swaps the range highlightBegin until highlightEnd
                                     // for the first replacement, Add inserts the first
                                     // replacement at highlightBegin, and alerts without
                                     // replacements are skipped.
                                     when(getOperation(it)){
                                         Operation.Replace->{
                                             if(!it.replacements.isNullOrEmpty()){
                                                 text.replace(it.highlightBegin,it.highlightEnd,it.replacements?.get(0)?:"")
                                             }
                                         }
                                         Operation.Add->{
                                             if(!it.replacements.isNullOrEmpty()){
                                                 text.insert(it.highlightBegin, it.replacements?.get(0) ?: "")
                                             }
                                         }
                                     }
                                }
                            }

                            Log.d("cjslog","grammar new2:${text.toString()}")
                            // The corrected text is translated with grammarCheck false on the
                            // Trans, and emissions move to io before the CombinedTrans is filled
                            // in.
                            translate(fromLanguage, toLanguageTag, text.toString(), context, false, false).observeOn(
                                Schedulers.io()).flatMap { trans->
                                Flowable.create(FlowableOnSubscribe<CombinedTrans>{ emitter ->
                                    emitter.onNext(it.apply {
                                        this.trans = trans
                                    })
                                },BackpressureStrategy.BUFFER)
                            }
                        }.flatMap { it ->
                            //翻译之后对译文再做语法检查
                            val result= it.trans?.result
                            val translation = result?.translation
                            // This second pass runs only when a translation exists, fromLanguage
                            // is not "en" and the target tag equals Locale.ENGLISH.language, which
                            // is "en".
                            if(translation!=null&&fromLanguage!="en"
                                &&toLanguageTag == Locale.ENGLISH.language){
                                val grammarRepo = GrammarRepo()
                                val grammarNew = try {
                                    runBlocking {
                                        // grammarSourceText is switched to the translation so it
                                        // matches the text the alert offsets refer to.
                                        it.grammarSourceText = translation
                                        grammarRepo.requestGrammarCheck(translation)
                                    }
                                } catch (e: Exception) {
                                    GrammarNew(ResultsV2(emptyList()))
                                }
                                it.grammarNew = grammarNew
                                Log.d("cjslog","grammar new3:$grammarNew")
                                logEvent("GR_after_text_trans", hashMapOf("alert_count" to (grammarNew.results?.alerts?.size?:0).toString()))

                                // Same end-to-start edit application as for the source, here on
                                // the translation.
                                val text = StringBuilder()
                                text.append(translation)
                                grammarNew.results?.alerts!!.filter {
                                    !it.title.isNullOrEmpty()
                                }.sortedByDescending {
                                    it.highlightBegin
                                }.forEach {
                                    when(getOperation(it)){
                                        Operation.Replace->{
                                            if(!it.replacements.isNullOrEmpty()){
                                                text.replace(it.highlightBegin,it.highlightEnd,it.replacements?.get(0)?:"")
                                            }
                                        }
                                        Operation.Add->{
                                            if(!it.replacements.isNullOrEmpty()){
                                                text.insert(it.highlightBegin, it.replacements?.get(0) ?: "")
                                            }
                                        }
                                    }
                                }

                                // The new Result copies code, error message, detected language,
                                // cache flag and source from the old one and swaps in only the
                                // corrected translation.
                                val result: Trans.Result = Trans.Result(
                                    it.trans!!.result!!.code,
                                    text.toString(),
                                    it.trans!!.result!!.errorMessage,
                                    it.trans?.result!!.detectLang,
                                    it.trans?.result!!.isCached,
                                    it.trans?.result!!.source
                                )
                                it.trans?.result = result
                            }

                            // Wraps the CombinedTrans, updated or not, as a one-item Flowable for
                            // flatMap.
                            Flowable.create(FlowableOnSubscribe<CombinedTrans>{ emitter ->
                                Log.d("cjslog","grammar new3:$it")
                                emitter.onNext(it)
                            },BackpressureStrategy.BUFFER)
                        }
                    }else{
                        // For any other detected code, including "und", the original source is
                        // translated first.
                        translate(fromLanguage, toLanguageTag, sourceText, context, false, false).observeOn(
                            Schedulers.io()).flatMap { trans->
                            if(toLanguageTag == Locale.ENGLISH.language){//非英文翻译，需要语法检查
                                // The grammar alerts here carry offsets into the translation,
                                // which is why it is recorded as grammarSourceText.
                                Flowable.create(FlowableOnSubscribe<CombinedTrans>{
                                    var grammarNew : GrammarNew?=null
                                    val grammarRepo = GrammarRepo()
                                        grammarNew = try {
                                            // If the translation is null the result is passed on
                                            // unchecked, and the map below reports it through
                                            // onError.
                                            val translationText = trans?.result?.translation ?: return@FlowableOnSubscribe it.onNext(combinedTrans)
                                            combinedTrans.grammarSourceText = translationText
                                            runBlocking { grammarRepo.requestGrammarCheck(trans.result?.translation ?: return@runBlocking GrammarNew(ResultsV2(emptyList()))) }
                                        } catch (e: Exception) {
                                            GrammarNew(ResultsV2(emptyList()))
                                        }

                                    Log.d("cjslog","grammar new4:$grammarNew")
                                    // Uses the same event name as the second pass above, so both
                                    // cases count as checks after translation.
                                    logEvent("GR_after_text_trans", hashMapOf("alert_count" to (grammarNew.results?.alerts?.size?:0).toString()))
                                    combinedTrans.grammarNew = grammarNew
                                    it.onNext(combinedTrans)
                                },BackpressureStrategy.BUFFER).map {
                                    // Corrections are applied to the translation text using the
                                    // same end-to-start order as the other passes.
                                    var text = StringBuilder()
                                    if(it.grammarNew?.results?.alerts.isNullOrEmpty()){
                                        text.append(trans.result?.translation!!)
                                    }else{
                                        text.append(trans.result?.translation!!)
                                        it.grammarNew?.results?.alerts!!.filter {
                                            !it.title.isNullOrEmpty()
                                        }.sortedByDescending {
                                            it.highlightBegin
                                        }.forEach {
                                            when(getOperation(it)){
                                                Operation.Replace->{
                                                    if(!it.replacements.isNullOrEmpty()){
                                                        text.replace(it.highlightBegin,it.highlightEnd,it.replacements?.get(0)?:"")
                                                    }
                                                }
                                                Operation.Add->{
                                                    if(!it.replacements.isNullOrEmpty()){
                                                        text.insert(it.highlightBegin, it.replacements?.get(0) ?: "")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Log.d("cjslog","grammar new2:${text.toString()}")
                                    // The corrected string overwrites translation inside the Trans
                                    // emitted by translate, so that object itself now carries the
                                    // corrected text.
                                    it.apply {
                                        this.trans = trans
                                        this.trans?.result?.translation = text.toString()
                                    }
                                }.observeOn(AndroidSchedulers.mainThread())
                            }else{//非英文翻译，不需要语法检查
                                // Other targets get the translation with no grammar processing.
                                Flowable.create(FlowableOnSubscribe<CombinedTrans>{
                                    it.onNext(combinedTrans.apply {
                                        this.trans = trans
                                    })
                                },BackpressureStrategy.BUFFER)
                            }
                        }
                    }
                }.subscribeOn(Schedulers.io(),true).observeOn(AndroidSchedulers.mainThread())
        }else{
            // The plain path uses translate's defaults, reports each Trans and wraps it; its
            // threading is whatever the linked translate call provides, while the grammar path
            // above subscribes on io and observes on the main thread.
            translate(sourceLanguageTag, toLanguageTag, sourceText, context).map {
                it.report2Server()
                CombinedTrans().apply { trans = it }
            }
        }

    // The caller owns the returned Disposable; unlike the text-view path, nothing here stores it
    // or cancels an earlier request.
    return flowable.subscribe(onNext,onError)
}

/**
 * Turns ML Kit's callback-based identifyLanguage into a suspend function that resumes with the
 * language code, "und" included, or with the failure.
 */
suspend fun detectLanguage(text: String): String =
   suspendCoroutine{ continuation ->
      val languageIdentifier = LanguageIdentification.getClient()
      languageIdentifier.identifyLanguage(text)
          .addOnSuccessListener { languageCode ->
              if (languageCode == "und") {
                  Log.i("cjslog", "Can't identify language.")
              } else {
                  Log.i("cjslog", "Language: $languageCode")
              }
              // The raw code is returned, so callers decide how to treat "und".
              continuation.resume(languageCode)
              languageIdentifier.close()
          }
          .addOnFailureListener {
              continuation.resumeWithException(it)
          }
   }


/**
 * Builds a Trans from language tags: a null or unmapped source tag falls back to "auto", and an
 * unmapped target tag falls back to "en".
 */
private fun translate(
    fromLanguageTag:String? = null,
    toLanguageTag:String,
    sourceText:String,
    context: Context,
    onlyOfflineTranslate:Boolean = false,
    grammarCheck:Boolean = true
): Flowable<Trans> {
    val languageTagToLangMap = languageTagToLangMap()
    val fromLanguage = if(fromLanguageTag == null){
        "auto"
    } else {
        languageTagToLangMap[fromLanguageTag]?:"auto"
    }
    val toLanguage = languageTagToLangMap[toLanguageTag]?:"en"
    val trans = Trans(fromLanguage, toLanguage, sourceText)
    // grammarCheck defaults to true, so the plain edit-text and text-view paths set it, while the
    // grammar paths in translateForEditText pass false.
    trans.grammarCheck = grammarCheck
    // The start is reported before the request is handed off.
    trans.reportStartTrans()
    // This resolves to the imported translate(context, trans), not to this function, because the
    // argument list differs.
    return translate(context, trans)
}
