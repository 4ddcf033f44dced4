/*
 * Records a translation as a history row in the app database, stamped with the current time and
 * the given starred state.
 */
package com.cylerex.overlay.view.overlay

import com.cylerex.translate.repository.db.AppDatabase
import com.cylerex.translate.repository.db.StarTable

suspend fun OverlayImpl.saveTranslateHistory(text: String, translation: String, targetLanguageTag: String, isChecked: Boolean) {
    // The source language is stored as the literal AUTO, because only the target tag is passed in.
    val star = StarTable(
        sourceText = text,
        targetText = translation,
        sourceLanguageCode = "AUTO",
        targetLanguageCode = targetLanguageTag,
        createdTime = System.currentTimeMillis(),
        isStarred = isChecked,
        type = 1,
        extra = null,
        isHistory = true,
        remark = null
    )
    AppDatabase.getInstance(context).appDataDao().installTranslateHistory(star)
}
