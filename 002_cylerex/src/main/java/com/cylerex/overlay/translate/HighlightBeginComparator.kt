/*
 * Orders grammar alerts by highlightBegin, largest first.
 */
package com.cylerex.overlay.translate

import com.cylerex.translate.repository.box.grammar.AlertsV2
import kotlin.comparisons.compareValues

class HighlightBeginComparator<T> : Comparator<T> {
    /**
     * b is compared against a, so begins 9 and 3 sort as 9, then 3.
     */
    override fun compare(a: T, b: T) = compareValues((b as AlertsV2).highlightBegin, (a as AlertsV2).highlightBegin)
}
