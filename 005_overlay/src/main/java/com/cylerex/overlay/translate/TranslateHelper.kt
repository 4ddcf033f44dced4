/*
 * Sends text translation requests to Translator, with languages mapped from tags and offline flags
 * chosen from the current model and a stored preference. Text view callers go through
 * translateForTextView, which cancels the view's previous request, binds the new one to the view's
 * lifecycle and keeps its Disposable in the view's tag. translateForEditText returns an unbound
 * Disposable that the caller must dispose. translateForDetect also turns errors into a result
 * delivered through onNext.
 */
package com.cylerex.overlay.translate

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView
import com.cylerex.overlay.R
import com.cylerex.overlay.Transfer
import com.cylerex.tengine.Trans
import com.cylerex.tengine.Translator
import com.cylerex.tengine.lang.languageTagToLangMap
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

fun translateForDetect(tvTranslation: TextView, sourceText: String,  toLanguageTag: String, onNext: Consumer<Trans>) : Disposable {
    tvTranslation.text = ""
    // Errors reach onNext as a Trans with source "auto", the requested target tag and a result
    // carrying code 4 and the error message, so the caller handles success and failure in one
    // place.
    return translateForTextView(tvTranslation, null, toLanguageTag, sourceText, onNext, Consumer<Throwable> {
        it?.printStackTrace()
        Trans(
            "auto",
            toLanguageTag,
            sourceText
        ).apply {
            this.result = Trans.Result(code = 4, errorMessage = it?.message)
        }.also {
            onNext.accept(it)
        }
    })
}

fun translateForAllNodes(tvTranslation: TextView, sourceText: String, toLanguageTag: String, onNext: Consumer<Trans>,  onError: Consumer<Throwable>) : Disposable {

    return translateForTextView(tvTranslation, null, toLanguageTag, sourceText, onNext, onError)
}

fun translateForEditText(sourceText: String, toLanguageTag : String, onNext: Consumer<Trans>, onError: Consumer<Throwable>, context: Context) : Disposable {
    return translate(null, toLanguageTag, sourceText, context).subscribe(onNext, onError)
}

private fun translateForTextView(tvTranslation: TextView, fromLanguageTag: String? = null, toLanguageTag : String, sourceText: String, onNext: Consumer<Trans>, onError: Consumer<Throwable>, onlyOfflineTranslate: Boolean = false) : Disposable {
    (tvTranslation.getTag(R.id.id_translation_view_disposable) as? Disposable)?.let {
        if (!it.isDisposed) it.dispose()
    }

    return translate(fromLanguageTag, toLanguageTag, sourceText, tvTranslation.context, onlyOfflineTranslate)
        .bindToLifecycle(tvTranslation)
        .subscribe(onNext, onError)
        .also {
            tvTranslation.setTag(R.id.id_translation_view_disposable, it)
        }
}

private fun translate(fromLanguageTag: String? = null, toLanguageTag : String, sourceText: String, context: Context, onlyOfflineTranslate: Boolean = false): Flowable<Trans> {

    val languageTagToLangMap = languageTagToLangMap()
    // A null or unmapped source tag becomes "auto", and an unmapped target falls back to "en"; for
    // example, an unknown target tag "xx" still translates into "en".
    val fromLanguage = if (null == fromLanguageTag) {
        "auto"
    } else {
        languageTagToLangMap[fromLanguageTag] ?: "auto"
    }

    val toLanguage = languageTagToLangMap[toLanguageTag] ?: "en"


    val supportOfflineTranslate: Boolean
    val canLimitOfflane: Boolean
    val canOfflineAttempt: Boolean

    // With an offline model all three flags end up true in both branches, so onlyOfflineTranslate
    // changes nothing there. Otherwise offline support follows the stored preference, limiting
    // follows onlyOfflineTranslate and no offline attempt is made.
    if (Transfer.isOfflineModel()) {
        supportOfflineTranslate = true
        if (onlyOfflineTranslate) {
            canLimitOfflane = onlyOfflineTranslate
            canOfflineAttempt = true
        } else {
            canLimitOfflane = true
            canOfflineAttempt = true
        }
    } else {
        supportOfflineTranslate = context.readOfflineMode()
        canLimitOfflane = if (onlyOfflineTranslate) onlyOfflineTranslate else false
        canOfflineAttempt = false
    }

    return Translator.translate(
        Trans(fromLanguage, toLanguage, sourceText),
        supportOfflineTranslate,
        canLimitOfflane,
        canOfflineAttempt
    )

}

private fun Context.readOfflineMode(defValue: Boolean = true): Boolean{
    // An unset preference reads as true, so offline mode counts as preferred until the key is
    // stored as false.
    return getSettingSharedPreferences().getBoolean(KEY_OFFLINE_MODE, defValue)
}

fun Context.getSettingSharedPreferences(): SharedPreferences {
    // The file name "<packageName>_preferences" matches the name Android gives the default shared
    // preferences file, so values saved there are read here.
    return getSharedPreferences("${packageName}_preferences", Context.MODE_PRIVATE)
}


private const val KEY_OFFLINE_MODE = "prefer_offline_mode"
