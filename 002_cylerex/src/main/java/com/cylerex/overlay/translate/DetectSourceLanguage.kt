package com.cylerex.overlay.translate

/**
 * detect source language.
 */
suspend fun detectSourceLanguage(sourceText: String) =
    detectLanguage(sourceText)
