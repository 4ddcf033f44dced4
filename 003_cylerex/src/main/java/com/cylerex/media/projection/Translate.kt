/*
 * Each translation function returns its input text with a fixed prefix and ignores both language
 * arguments.
 */
package com.cylerex.media.projection

import com.google.mlkit.vision.text.Text

// Placeholder translation: only prefixes the text

fun String.translate(
    sourceLanguage: String? = null,
    targetLanguage: String
): String = "译文：${this}"

fun String.translation(
    sourceLanguage: String? = null,
    targetLanguage: String
): String? = "译文：${this}"

fun Text.TextBlock.translate(
    sourceLanguage: String? = null,
    targetLanguage: String
): String? = this.text.translate(sourceLanguage, targetLanguage)

var sourceLanguage: String? = null

var targetLanguage: String? = null

/**
 * Delegates to the top-level variable, so setting it on any one block changes the value that every
 * block reads.
 */
var Text.TextBlock.sourceLanguage: String? by ::sourceLanguage

val Text.TextBlock.targetLanguage: String? by ::targetLanguage

val Text.TextBlock.translation: String?
    get() = "译文：${this.text}"
