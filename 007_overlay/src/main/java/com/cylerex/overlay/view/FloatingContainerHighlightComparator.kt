/*
 * Sorts AlertsV2 items by highlightBegin in descending order, because the arguments are swapped
 * before compareValues. Elements of any other type throw ClassCastException.
 */
package com.cylerex.overlay.view

import com.cylerex.translate.repository.box.grammar.AlertsV2

internal class FloatingContainerHighlightComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val lhs = (second as AlertsV2).highlightBegin
        val rhs = (first as AlertsV2).highlightBegin
        return compareValues(lhs, rhs)
    }
}
