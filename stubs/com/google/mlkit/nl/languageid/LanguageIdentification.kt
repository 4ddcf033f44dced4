// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid), which runs only on a
// device: hands the text on to the optimaize language-detector and answers through a real
// play-services Task, like ML Kit: the possible languages, most likely first, or "und" for none.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader

object LanguageIdentification {
    // Loading the 70 built-in profiles takes about a second, so it is done once.
    internal val detector: LanguageDetector by lazy {
        LanguageDetectorBuilder.create(NgramExtractors.standard())
            .withProfiles(LanguageProfileReader().readAllBuiltIn())
            .build()
    }

    @JvmStatic
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() {
    /**
     * Runs the detector on the calling thread, unlike ML Kit, which identifies on its own
     * background thread.
     */
    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> = try {
        val languages = LanguageIdentification.detector.getProbabilities(text)
            .sortedByDescending { it.probability }
            .map { IdentifiedLanguage(it.locale.toString()) }
        Tasks.forResult(languages.ifEmpty { listOf(IdentifiedLanguage("und")) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun close() {}
}

class IdentifiedLanguage(val languageTag: String)
