/*
 * Translates one text by delegating to the translateForAllNodes extension on the given TextView,
 * forwarding both callbacks unchanged.
 */
package com.cylerex.overlay.view

import android.widget.TextView

import com.cylerex.overlay.translate.Trans
import com.cylerex.overlay.translate.translateForAllNodes

import io.reactivex.functions.Consumer

fun translateSingleViewText(
    tvTranslation: TextView,
    sourceText: String,
    targetLanguage: String,
    onNext: Consumer<Trans>,
    onError: Consumer<Throwable>
) {
    // Returns Unit, so results arrive through onNext or onError.
    tvTranslation.translateForAllNodes(sourceText, targetLanguage, onNext, onError)
}
