/*
 * Picks a translation target language: it detects the text's language with ML Kit unless one is
 * passed in, then returns whichever stored language the text is not in.
 */
package com.cylerex.overlay.language

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.overlay.data.readFirstLanguageTag
import com.cylerex.overlay.data.readSecondLanguageTag
import java.util.Locale

/**
 * Identifies the language of this text and returns its language code, or null if undetermined.
 */
fun String.identifierLanguage(): String? {
    val languageIdentifier = LanguageIdentification.getClient()
    // Tasks.await blocks until identification finishes and must not run on the main thread.
    val tag = Tasks.await(languageIdentifier.identifyLanguage(this@identifierLanguage))
    languageIdentifier.close()
    if (tag == "und") {
        return null
    }
    // Keeps only the language subtag, so zh-Hant becomes zh.
    val language = Locale.forLanguageTag(tag).language
    return language

}

/**
 * 根据题目文字和 目标语言 匹配翻译语种
 */
suspend fun Context.matchTargetLanguage(text : String,textLanguage : String? = null ,defaultLanguage : String? = null): String {
    // Each stored tag that is missing falls back to this default, which is the device locale's
    // language unless one is given.
    val defaultLanguage = defaultLanguage?:Locale.getDefault().language
    val firstLanguage = readFirstLanguageTag() ?: defaultLanguage
    val secondLanguage = readSecondLanguageTag() ?: defaultLanguage
    val identifiedLanguage = textLanguage ?: text.identifierLanguage()

    Log.d("HiTranslate","identifiedLang=$identifiedLanguage" +
                "  firstLanguage=$firstLanguage" +
                "  secondLanguage=$secondLanguage")

    // Example: first=en, second=zh; zh text gives en, en text gives zh, and any other or
    // undetermined text gives zh.
    return when(identifiedLanguage){
        secondLanguage -> {
            firstLanguage
        }
        firstLanguage -> {
           secondLanguage
        }else -> secondLanguage
    }
}
