/*
 * Wraps the application's `translate` call, which returns a JSON string, into `Trans` objects. It
 * offers two forms: a one-shot `Flowable` that does the work on the IO scheduler and delivers on
 * the main thread, or a blocking call through `translateByApp`. The private `translate()` builds
 * the `Flowable` and maps the keys `translation`, `errorMessage` and `source` into a
 * `Trans.Result`. `translateForTextView` adds per-`TextView` cancellation by keeping the current
 * subscription in the view's tag and binding it to the view's lifecycle. The public entry points
 * differ in how errors reach the caller: `translateForDetect` turns them into a FAILURE `Trans`
 * passed to `onNext`, while the others forward them to `onError`.
 */
package com.cylerex.inner.overlay.translate

import android.app.Application
import android.text.TextUtils
import android.widget.TextView
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.FloatingManager
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zaz.translate.app.translate
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

/**
 * Clears the view first so a previous result is not shown while the new request runs. Errors never
 * reach a separate callback: they become a `Trans` carrying FAILURE and the throwable's message,
 * so `onNext` is the one place the caller handles both outcomes.
 */
fun translateForDetect(
    tvTranslation: TextView,
    sourceText: String,
    sourceLanguage: String? = null,
    targetLanguage: String,
    onNext: Consumer<Trans>
): Disposable {
    tvTranslation.text = ""
    return translateForTextView(tvTranslation, sourceLanguage, targetLanguage, sourceText, onNext,
        Consumer { throwable ->
            throwable?.printStackTrace()
            // The fallback `Trans` is rebuilt from this call's arguments because `translate()`
            // signals the exception itself, not the `Trans` it built.
            val trans = Trans(sourceLanguage, targetLanguage, sourceText)
            val msg = throwable?.message
            trans.result = Trans.Result(Trans.FAILURE, errorMessage = msg)
            onNext.accept(trans)
        }
    )
}

/**
 * Always passes null as the source language and leaves error handling to the caller's `onError`.
 */
fun translateForAllNodes(
    tvTranslation: TextView,
    sourceText: String,
    toLanguageTag: String,
    onNext: Consumer<Trans>,
    onError: Consumer<Throwable>
): Disposable {
    return translateForTextView(tvTranslation, null, toLanguageTag, sourceText, onNext, onError)
}

/**
 * There is no view here, so an earlier request is not cancelled and nothing is bound to a
 * lifecycle; the caller owns the returned `Disposable`.
 */
fun translateForEditText(
    sourceText: String,
    sourceLanguage: String? = null,
    targetLanguage: String,
    onNext: Consumer<Trans>,
    onError: Consumer<Throwable>
): Disposable {
    return translate(sourceLanguage, targetLanguage, sourceText)
        .subscribe(onNext, onError)
}

private fun translateForTextView(
    tvTranslation: TextView,
    sourceLanguage: String? = null,
    targetLanguage: String,
    sourceText: String,
    onNext: Consumer<Trans>,
    onError: Consumer<Throwable>
): Disposable {
    // 先取消上一次的翻译
    var disposable = tvTranslation.getTag(R.id.id_translation_view_disposable) as? Disposable
    // Comparing with false skips both a missing tag (null) and one that is already disposed.
    if (disposable?.isDisposed == false) {
        disposable.dispose()
    }
    // The new subscription replaces the tag right away, so the next call on the same view finds
    // and cancels it; `bindToLifecycle` also ends it when the view detaches.
    disposable = translate(sourceLanguage, targetLanguage, sourceText)
        .bindToLifecycle(tvTranslation)
        .subscribe(onNext, onError)
    tvTranslation.setTag(R.id.id_translation_view_disposable, disposable)

    return disposable
}

private fun translate(
    sourceLanguage: String? = null,
    targetLanguage: String,
    sourceText: String
): Flowable<Trans> {
    // Emits at most one `Trans` and then completes. If the translation call returns null, the
    // `Trans` is emitted without a result being assigned.
    return Flowable.create<Trans>({
        val trans = Trans(sourceLanguage, targetLanguage, sourceText)

        try {
            // Example: {"translation":"Hola","source":"en"} gives SUCCESS with text Hola and
            // source en, while {"errorMessage":"x"} gives FAILURE with message x and source
            // "unknown". An empty translation string also counts as FAILURE.
            FloatingManager.application.translate(sourceText, sourceLanguage, targetLanguage)?.let { str ->
                val json = JSONObject(str)
                val text: String? =
                    if (json.has("translation")) json.getString("translation") else null
                val errorMsg: String? =
                    if (json.has("errorMessage")) json.getString("errorMessage") else null
                val source = if (json.has("source"))
                    json.getString("source") else null
                trans.result = Trans.Result(
                    if (!TextUtils.isEmpty(text)) Trans.SUCCESS else Trans.FAILURE,
                    text,
                    errorMsg,
                    source = source ?: "unknown")
            }
            // Each emission is guarded by `isCancelled`, so a subscriber that was disposed
            // mid-request (for example by a newer request on the same view) receives nothing.
            if (!it.isCancelled) {
                it.onNext(trans)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = e.message
            trans.result = Trans.Result(Trans.FAILURE, errorMessage = msg)
            if (!it.isCancelled) {
                it.tryOnError(e)
            }
        }
        // After `tryOnError` has terminated the emitter, this `onComplete` has no effect.
        if (!it.isCancelled) {
            it.onComplete()
        }
    }, BackpressureStrategy.BUFFER)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * Blocking counterpart of `translate()` that runs on the caller's thread. Any Exception is caught,
 * so it always returns a `Trans` whose result is set; a null response becomes FAILURE with message
 * "error".
 */
fun Application.translateByApp(
    sourceLanguage: String? = null,
    targetLanguage: String,
    sourceText: String
): Trans {
    val trans = Trans(sourceLanguage, targetLanguage, sourceText)
    try {
        val str = this.translate(sourceText, sourceLanguage, targetLanguage)
        if (str != null) {
            val json = JSONObject(str)
            val text: String? =
                if (json.has("translation")) json.getString("translation") else null
            val errorMsg: String? =
                if (json.has("errorMessage")) json.getString("errorMessage") else null
            val source = if (json.has("source"))
                json.getString("source") else null
            trans.result = Trans.Result(
                if (!TextUtils.isEmpty(text)) Trans.SUCCESS else Trans.FAILURE, text, errorMsg,
                source = source ?: "unknown"
            )
        } else {
            trans.result = Trans.Result(Trans.FAILURE, errorMessage = "error")
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val msg = e.message
        trans.result = Trans.Result(Trans.FAILURE, errorMessage = msg)
    }

    return trans
}
