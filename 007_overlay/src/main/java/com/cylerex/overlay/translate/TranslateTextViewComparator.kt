/*
 * Compares items as AlertsV2 by highlightBegin with the arguments swapped; an item of any other
 * type fails the cast.
 */
package com.cylerex.overlay.translate

import com.cylerex.translate.repository.box.grammar.AlertsV2

// Orders alerts by highlightBegin, largest first
internal class TranslateTextViewComparator<T : Any?> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return (o2 as AlertsV2).highlightBegin.compareTo((o1 as AlertsV2).highlightBegin)
    }
}
