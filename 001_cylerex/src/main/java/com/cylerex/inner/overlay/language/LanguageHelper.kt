/*
 * Works out which language to translate a text into. identifierLanguage takes
 * GlobalTranslateApi.sourceLanguage when it is non-empty, otherwise asks ML Kit language
 * identification for the most likely language. matchTargetLanguage compares that code with the
 * tags from readFirstLanguageTag and readSecondLanguageTag and returns the other one of the pair.
 */
package com.cylerex.inner.overlay.language

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.inner.overlay.data.readFirstLanguageTag
import com.cylerex.inner.overlay.data.readSecondLanguageTag
import com.cylerex.open.global.GlobalTranslateApi
import com.zaz.translate.log.log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun String.identifierLanguage(): String? = try {
        val languageCode = GlobalTranslateApi.sourceLanguage
        if (languageCode !=null && languageCode.isNotEmpty()) {
            languageCode
        } else {
            val identifier = LanguageIdentification.getClient()
            val languages = try {
                // Tasks.await blocks the calling thread and throws on the main thread, so callers
                // must run this off it, as matchTargetLanguage does on Dispatchers.IO.
                Tasks.await(identifier.identifyPossibleLanguages(this))
            } finally {
                // The client is closed even when identification throws.
                identifier.close()
            }
            val code = languages.firstOrNull()?.languageTag
            if (code != null && code!="und") {
                // 只保留语言部分，去掉地区码
                Locale.forLanguageTag(code).language
            } else {
                null
            }
        }

    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

suspend fun Context.matchTargetLanguage(
    text: String,
    textLanguage: String? = null,
    defaultLanguage: String? = null
): String {
    return withContext(Dispatchers.IO) {
        val systemLanguage = Locale.getDefault().language
        val defaultLang = defaultLanguage ?: systemLanguage
        val first = readFirstLanguageTag() ?: defaultLang
        val second = readSecondLanguageTag() ?: defaultLang
        val identifiedLang = textLanguage ?: text.identifierLanguage()
        log(false, "HiTranslate", "identifiedLang=$identifiedLang  firstLanguage=$first  secondLanguage=$second")
        // Example with first "en" and second "zh": "zh" text gives "en", "en" text gives "zh", and
        // any other or null language gives "zh".
        when (identifiedLang) {
            second -> first
            first -> second
            else -> second
        }
    }
}
