/*
 * Translation helpers that ignore both language arguments and return the text with a fixed prefix;
 * the TextBlock members reuse them.
 */
package com.cylerex.inner.media.projection

import com.google.mlkit.vision.text.Text

var sourceLanguage: String? = null
var targetLanguage: String? = null

fun String.translate(
    sourceLanguage: String? = null,
    targetLanguage: String
): String {
    return "译文：$this"
}

fun String.translation(
    sourceLanguage: String? = null,
    targetLanguage: String
): String? {
    //todo:测试数据，后续需要删除
    return "译文：$this"
}

fun Text.TextBlock.translate(
    sourceLanguage: String? = null,
    targetLanguage: String
): String? {
    return this.text.translate(sourceLanguage, targetLanguage)
}

/**
 * Delegates to the top-level var, so every block reads and writes one shared value.
 */
var Text.TextBlock.sourceLanguage: String? by ::sourceLanguage

val Text.TextBlock.targetLanguage: String? by ::targetLanguage

/**
 * Formats the block's text, as String.translation does.
 */
val Text.TextBlock.translation: String?
    get() = "译文：$text"
