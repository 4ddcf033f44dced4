// Stand-in for the proprietary batch translation engine com.cylerex.tengine (a network service
// authenticated with the SDK's app key and secret): translates each model's text word by word from
// the built-in word table (standin/WordTable.kt).
package com.cylerex.tengine

import android.content.Context
import standin.WordTable

/** One text to translate; [multiTranslate] fills [translation] ("" when it fails). */
class MultiTransModel(sourceLanguage: String?, val targetLanguage: String, val text: String) {
    /** The given source language, or else the one the word table finds, or "auto". */
    var sourceLanguage: String = sourceLanguage ?: WordTable.detect(text) ?: "auto"
    var translation: String = ""
}

/** The key, secret and [useCache] have no meaning for the word table and are not used. */
fun multiTranslate(
    context: Context,
    models: List<MultiTransModel>,
    appKey: String,
    appSecret: String,
    useCache: Boolean
): List<MultiTransModel> = models.onEach {
    it.translation = WordTable.translate(it.text, it.sourceLanguage, it.targetLanguage)
}
