/*
 * Picks languages for translation: one function names the language of a string, and the other
 * chooses which of two stored languages to translate into. A source language set through
 * GlobalTranslateApi replaces ML Kit identification entirely. matchTargetLanguage runs on the IO
 * dispatcher because identification blocks on Tasks.await. It fills any unset stored language with
 * the given default, or with the system language.
 */
@file:JvmName("LanguageHelperKt")

package com.cylerex.overlay.language

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.IdentifiedLanguage
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.data.readFirstLanguageTag
import com.cylerex.overlay.data.readSecondLanguageTag
import com.zaz.translate.log.log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun String.identifierLanguage(): String? {
    var languageTag: String? = null
    try {
        val sourceLanguage = GlobalTranslateApi.getSourceLanguage()
        if (!sourceLanguage.isNullOrEmpty()) {
            return sourceLanguage
        }
        val languageIdentifier: LanguageIdentifier = LanguageIdentification.getClient()
        val identifiedLanguages: List<IdentifiedLanguage> =
            Tasks.await(languageIdentifier.identifyPossibleLanguages(this))
        // Keeps only the first returned candidate; an empty list leaves the tag null.
        for (language in identifiedLanguages) {
            languageTag = language.languageTag
            break
        }
        languageIdentifier.close()
        // ML Kit uses "und" for an undetermined language, so that tag and null both give null; a
        // tag such as zh-Hant is cut to its language, zh.
        if (languageTag != null && languageTag != "und") {
            return Locale.forLanguageTag(languageTag).language
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

suspend fun Context.matchTargetLanguage(
    text: String,
    textLanguage: String? = null,
    defaultLanguage: String? = null
): String {
    return withContext(Dispatchers.IO) {
        val systemLanguage = Locale.getDefault().language
        val defaultLang = defaultLanguage ?: systemLanguage
        val firstLanguage = readFirstLanguageTag() ?: defaultLang
        val secondLanguage = readSecondLanguageTag() ?: defaultLang
        val identifiedLang = textLanguage ?: text.identifierLanguage()
        log(false, "HiTranslate", "identifiedLang=$identifiedLang  firstLanguage=$firstLanguage  secondLanguage=$secondLanguage")
        // Translate into whichever of the two configured languages the text is not in
        return@withContext when (identifiedLang) {
            // With first=en and second=fr, French text gives en, English text gives fr, and German
            // or unidentified text gives fr.
            secondLanguage -> {
                firstLanguage
            }
            firstLanguage -> {
                secondLanguage
            }
            else -> {
                secondLanguage
            }
        }
    }
}
