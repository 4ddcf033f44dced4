/*
 * Forwards every argument unchanged to translateForAllNodes, so its callers need not import the
 * translate package.
 */
package com.cylerex.inner.overlay.view

import android.widget.TextView

import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.translate.translateForAllNodes

import io.reactivex.functions.Consumer

fun translateAllNodesInScope(
    tvTranslation: TextView,
    sourceText: String,
    targetLanguage: String,
    onNext: Consumer<Trans>,
    onError: Consumer<Throwable>
) {
    // Results and failures reach the caller only through the RxJava onNext and onError consumers.
    translateForAllNodes(tvTranslation, sourceText, targetLanguage, onNext, onError)
}
