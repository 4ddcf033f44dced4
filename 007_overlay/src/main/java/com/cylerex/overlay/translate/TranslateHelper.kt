/*
 * Starts translations of a source text and delivers CombinedTrans results, optionally detecting
 * the language and checking grammar first. The TextView entry points go through
 * translateForTextView, which keeps one subscription per view under a view tag, disposing the
 * previous one before starting another. With grammar check on, ML Kit language identification is
 * bridged to a coroutine by detectLanguage, run blocking on an io thread, and passed to a flatMap
 * stage. Without it, the linked translate Flowable is used, after language tags are mapped to
 * engine codes with fallbacks.
 */
package com.cylerex.overlay.translate

import android.content.Context
import android.util.Log
import android.widget.TextView
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.overlay.R
import com.cylerex.tengine.Trans
import com.cylerex.tengine.lang.languageTagToLangMap
import com.cylerex.translate.repository.box.translate.CombinedTrans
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
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

fun translateForDetect(
    tvTranslation: TextView,
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    needGrammarCheck: Boolean
): Disposable {
    //清空一下
    tvTranslation.text = ""
    // A null source tag makes translate use "auto" as the source language.
    val fromLanguageTag: String? = null
    return translateForTextView(
        tvTranslation,
        fromLanguageTag,
        toLanguageTag,
        sourceText, onNext, onError = Consumer {
            it?.printStackTrace()
            // Errors are not passed on as errors: each becomes a CombinedTrans whose Trans carries
            // errorCode 4 and the exception message, sent through onNext so the caller handles it
            // like a result.
            val trans = Trans("auto", toLanguageTag, sourceText).apply {
                result = Trans.Result().apply {
                    errorCode = 4
                    message = it?.message
                }
            }
            val combinedTrans = CombinedTrans()
            combinedTrans.trans = trans
            onNext.accept(combinedTrans)
        }, needGrammarCheck = needGrammarCheck
    )
}

fun translateForAllNodes(
    tvTranslation: TextView,
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    needGrammarCheck: Boolean
): Disposable {
    val fromLanguageTag: String? = null
    return translateForTextView(
        tvTranslation, fromLanguageTag, toLanguageTag,
        sourceText, onNext, onError = onError, needGrammarCheck = needGrammarCheck
    )
}

/**
 * Returns a disposable; dispose it when you don't need it.
 */
private fun translateForTextView(
    tvTranslation: TextView,
    fromLanguageTag: String? = null,
    toLanguageTag: String,
    sourceText: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    onlyOfflineTranslate: Boolean = false,
    needGrammarCheck: Boolean
): Disposable {
    // The last subscription for this view is stored as a tag, and disposing it first means only
    // the newest request for a view keeps delivering.
    val oldTag = tvTranslation.getTag(R.id.id_translation_view_disposable)
    var disposable: Disposable? = oldTag as? Disposable
    if (disposable != null && !disposable.isDisposed) {
        disposable.dispose()
    }
    val flowable: Flowable<CombinedTrans>
    if (needGrammarCheck) {
        // The emitter only calls onNext, so the detected language is emitted once and flatMapped
        // into the grammar stage; runBlocking waits for ML Kit on the subscribing io thread.
        flowable = Flowable.create(FlowableOnSubscribe<String> {
            runBlocking {
                it.onNext(detectLanguage(sourceText))
            }
        }, BackpressureStrategy.BUFFER).flatMap(
            TextViewGrammarFlatMap(
                sourceText,
                fromLanguageTag,
                toLanguageTag,
                tvTranslation,
                onlyOfflineTranslate
            )
        ).subscribeOn(Schedulers.io(),true).observeOn(AndroidSchedulers.mainThread())
    } else {
        // No subscribeOn is applied here, so the thread the work runs on is left to the translate
        // Flowable.
        flowable = translate(
            fromLanguageTag,
            toLanguageTag,
            sourceText,
            tvTranslation.context,
            onlyOfflineTranslate
        ).flatMap(TextViewTransFlatMap)
            .observeOn(AndroidSchedulers.mainThread())
    }
    // bindToLifecycle ends the stream when the view is detached, and the new disposable is saved
    // as the tag for the next call to cancel.
    disposable = flowable.bindToLifecycle(tvTranslation)
        .subscribe(onNext, onError)
    tvTranslation.setTag(R.id.id_translation_view_disposable, disposable)
    return disposable
}

internal fun translate(
    fromLanguageTag: String? = null,
    toLanguageTag: String,
    sourceText: String,
    context: Context, onlyOfflineTranslate: Boolean = false
): Flowable<Trans> {
    val map = languageTagToLangMap()
    // Example: a null or unmapped source tag gives "auto"; an unmapped target tag gives "en".
    val from: String = if (fromLanguageTag == null) "auto" else {
        map[fromLanguageTag] ?: "auto"
    }
    val to: String = map[toLanguageTag] ?: "en"
    return translate(context, Trans(from, to, sourceText))
}

fun translateForEditText(
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    context: Context,
    needGrammarCheck: Boolean
): Disposable {
    val fromLanguageTag: String? = null
    // Unlike the TextView path, no earlier subscription is tracked or disposed and nothing is
    // lifecycle-bound, so the caller owns the returned Disposable.
    val flowable: Flowable<CombinedTrans>
    if (needGrammarCheck) {
        flowable = Flowable.create(FlowableOnSubscribe<String> {
            runBlocking {
                it.onNext(detectLanguage(sourceText))
            }
        }, BackpressureStrategy.BUFFER).flatMap(
            GrammarCheckFlatMap(
                sourceText,
                fromLanguageTag,
                toLanguageTag,
                context
            )
        ).subscribeOn(Schedulers.io(),true).observeOn(AndroidSchedulers.mainThread())
    } else {
        // This branch applies no observeOn, so EditTextTransMap and the consumers run on whatever
        // thread translate emits on.
        flowable =
            translate(fromLanguageTag, toLanguageTag, sourceText, context).map(EditTextTransMap)
    }
    return flowable.subscribe(onNext, onError)
}

/**
 * Detecting the language of the input text
 */
suspend fun detectLanguage(text: String): String = suspendCoroutine { continuation ->
    val languageIdentifier = LanguageIdentification.getClient()
    // The coroutine resumes from ML Kit's listeners; "und" is still returned as a code rather than
    // raised as an error.
    languageIdentifier.identifyLanguage(text)
        .addOnSuccessListener { languageCode ->
            if (languageCode == "und") {
                Log.i("cjslog", "Can't identify language.")
            } else {
                Log.i("cjslog", "Language: $languageCode")
            }
            continuation.resume(languageCode)
        }
        .addOnFailureListener { continuation.resumeWithException(it) }
}
