/*
 * A comparator that sorts alerts by their start offset.
 */
package com.cylerex.overlay.translate

import com.cylerex.translate.repository.box.grammar.AlertsV2

// Orders alerts by highlightBegin, largest first.
class HighlightBeginComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {

        // Both arguments are cast to AlertsV2. Passing b first reverses the natural order.
        return compareValues((b as AlertsV2).highlightBegin,(a as AlertsV2).highlightBegin) 

    }
}
