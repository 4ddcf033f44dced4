/*
 * Entry points that translate a piece of text for the overlay, either into a TextView or for an
 * edit field. Each builds a Flowable. With grammar checking, ML Kit language identification runs
 * first and its code is fed to a mapper; without it, the text goes straight to the shared
 * translate helper, which turns language tags into engine codes. translateForTextView keeps one
 * live request per view by storing its Disposable in the view's tag, disposing the previous one,
 * and tying the subscription to the view's lifecycle. Results reach the caller through the
 * supplied onNext and onError consumers.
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

fun translateForDetect(
    tvTranslation: TextView,
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    needGrammarCheck: Boolean
): Disposable {
    // The view is cleared first so text from an earlier result doesn't stay on screen while this
    // request runs.
    tvTranslation.text = ""
    // Errors become a normal result: a CombinedTrans whose Trans has from "auto", the requested
    // target and the original text, plus a Result with status 4 and the exception message. It is
    // passed to onNext, so the caller handles failure through the same path as success.
    val onError: Consumer<Throwable> = Consumer {
        it?.printStackTrace()
        onNext.accept(CombinedTrans().apply {
            trans = Trans(
                from = "auto",
                to = toLanguageTag,
                content = sourceText
            ).apply {
                result = Trans.Result(
                    status = 4,
                    content = it?.message
                )
            }
        })
    }
    return translateForTextView(
        tvTranslation = tvTranslation,
        toLanguageTag = toLanguageTag,
        sourceText = sourceText,
        onNext = onNext,
        onError = onError,
        onlyOfflineTranslate = false,
        needGrammarCheck = needGrammarCheck
    )
}

/**
 * Unlike translateForDetect, this leaves the TextView text as it is and hands failures to the
 * caller's onError unchanged.
 */
fun translateForAllNodes(
    tvTranslation: TextView,
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    needGrammarCheck: Boolean
): Disposable {
    return translateForTextView(
        tvTranslation = tvTranslation,
        toLanguageTag = toLanguageTag,
        sourceText = sourceText,
        onNext = onNext,
        onError = onError,
        onlyOfflineTranslate = false,
        needGrammarCheck = needGrammarCheck
    )
}

fun translateForEditText(
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<CombinedTrans>,
    onError: Consumer<Throwable>,
    context: Context,
    needGrammarCheck: Boolean
): Disposable {
    // No view is involved here, so there is no lifecycle binding or tag; the caller owns the
    // returned Disposable and must dispose it.
    val single = if (needGrammarCheck) {
        // As in the TextView path, the blocking detection runs on an io thread, off the main
        // thread that delivers its result.
        Flowable.create<String>({ e ->
            runBlocking {
                val detectLang = detectLanguage(sourceText)
                e.onNext(detectLang)
            }
        }, BackpressureStrategy.BUFFER)
            .flatMap(EditTextLocaleMapper(sourceText, null, toLanguageTag, context))
            .subscribeOn(Schedulers.io(), true)
            .observeOn(AndroidSchedulers.mainThread())
    } else {
        // Without grammar checking, fromLanguageTag is null, so the source is sent as "auto"; no
        // observeOn is added on this branch.
        translate(
            fromLanguageTag = null,
            toLanguageTag = toLanguageTag,
            sourceText = sourceText,
            context = context
        ).map(TranslateForEditTextMap)
    }

    return single.subscribe(onNext, onError)
}

//语言识别
suspend fun detectLanguage(text: String): String {
    // Bridges the ML Kit Task to a coroutine. The success listener resumes with the language code,
    // and the failure listener resumes with the exception, which the suspend call then throws
    // inside the surrounding runBlocking.
    return suspendCoroutine { cont ->
        val languageIdentifier = LanguageIdentification.getClient()
        languageIdentifier.identifyLanguage(text)
            .addOnSuccessListener { languageCode: String ->
                if (languageCode == "und") {
                    Log.i("cjslog", "Can't identify language.")
                } else {
                    Log.i("cjslog", "Language: $languageCode")
                }
                // The code is returned even when it is "und", so callers get ML Kit's undetermined
                // code rather than an error.
                cont.resume(languageCode)
            }
            .addOnFailureListener { exception: Exception ->
                cont.resumeWithException(exception)
            }
    }
}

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
    // A Disposable from an earlier call on this same view is stored under this tag. Disposing it
    // first keeps an older, slower request from overwriting the newer result.
    var disposable = tvTranslation.getTag(R.id.id_translation_view_disposable) as? Disposable
    if (disposable != null && !disposable.isDisposed) {
        disposable.dispose()
    }
    val single = if (needGrammarCheck) {
        // runBlocking holds the io thread until detection finishes, then emits the detected code
        // as the single item.
        Flowable.create<String>({ e ->
            runBlocking {
                val detectLang = detectLanguage(sourceText)  //获取文本的当前输入语言
                e.onNext(detectLang)
            }
        }, BackpressureStrategy.BUFFER)
            .flatMap(
                TranslateForTextViewMapper(
                    sourceText,
                    fromLanguageTag,
                    toLanguageTag,
                    tvTranslation,
                    onlyOfflineTranslate
                )
            )
            .subscribeOn(Schedulers.io(), true)
            .observeOn(AndroidSchedulers.mainThread())
    } else {
        translate(
            fromLanguageTag = fromLanguageTag,
            toLanguageTag = toLanguageTag,
            sourceText = sourceText,
            context = tvTranslation.context,
            onlyOfflineTranslate = onlyOfflineTranslate
        ).flatMap(TranslateForTextViewFlatMap)
            .observeOn(AndroidSchedulers.mainThread())
    }

    // bindToLifecycle ends the subscription when the view's lifecycle ends, and the new Disposable
    // is stored back on the view for the next call to cancel.
    disposable = single
        .bindToLifecycle(tvTranslation)
        .subscribe(onNext, onError)
    tvTranslation.setTag(R.id.id_translation_view_disposable, disposable)

    return disposable
}

internal fun translate(
    fromLanguageTag: String? = null,
    toLanguageTag: String,
    sourceText: String,
    context: Context,
    onlyOfflineTranslate: Boolean = false
): Flowable<Trans> {
    // Tags are converted to engine codes. A null or unmapped source becomes "auto", and an
    // unmapped target falls back to "en", so a target tag missing from the map is translated into
    // English.
    val languageTagToLangMap = languageTagToLangMap()
    val newTrans = Trans(
        from = fromLanguageTag?.let { languageTagToLangMap[it] } ?: "auto",
        to = languageTagToLangMap[toLanguageTag] ?: "en",
        content = sourceText
    )
    return translate(context, newTrans)
}
