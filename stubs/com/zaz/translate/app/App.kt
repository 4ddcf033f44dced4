// Stand-in for functions the host app (the companion translate app com.zaz.translate) provides on its
// Application: translate answers from the built-in word table (standin/WordTable.kt) in the JSON shape
// the callers read (translation, errorMessage, source); logEvent writes to the Android log.
package com.zaz.translate.app

import android.app.Application
import android.content.Context
import android.util.Log
import org.json.JSONObject
import standin.WordTable

/** [from] null, "" or "auto" lets the word table look in every language. */
fun Application.translate(text: String, from: String?, to: String): String? {
    val json = JSONObject().put("source", "word_table")
    if (!WordTable.supports(to)) {
        return json.put("translation", "").put("errorMessage", "unsupported target language: $to").toString()
    }
    return json.put("translation", WordTable.translate(text, from, to)).toString()
}

fun Application.logEvent(context: Context, eventId: String, params: HashMap<String, String>) {
    Log.i("logEvent", "$eventId $params")
}
