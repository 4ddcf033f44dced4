// Stand-in for the translation part of the proprietary cloud SDK com.hiservice.translate: translates
// the batch word by word from the built-in word table (standin/WordTable.kt).
package com.hiservice.translate

import com.hiservice.core.HaveFun
import standin.WordTable

class HiTranslator {
    class TranslateResult(val isSuccess: Boolean, val result: Texts?)

    class Texts(val texts: Array<String>?)
}

/** Fails (isSuccess false, no texts) for a target language the word table does not hold. */
fun HaveFun.multiTranslate(from: String, to: String, texts: Array<String>): HiTranslator.TranslateResult? {
    if (!WordTable.supports(to)) return HiTranslator.TranslateResult(false, null)
    return HiTranslator.TranslateResult(true, HiTranslator.Texts(texts.map { WordTable.translate(it, from, to) }.toTypedArray()))
}
