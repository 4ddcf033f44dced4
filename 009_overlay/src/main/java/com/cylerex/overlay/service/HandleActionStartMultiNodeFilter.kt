/*
 * Predicate that passes an item only when it is Kotlin's Unit.
 */
package com.cylerex.overlay.service

import io.reactivex.functions.Predicate

internal object HandleActionStartMultiNodeFilter : Predicate<Any> {

    override fun test(item: Any): Boolean {
        return item is Unit
    }
}
