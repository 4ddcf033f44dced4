/*
 * Adapts a Kotlin function to an RxJava Consumer, dropping its result.
 */
package com.cylerex.overlay.service

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val function: (Any) -> Any) : Consumer<Any> {
    override fun accept(value: Any) {
        function.invoke(value)
    }
}
