/*
 * Adapts a function into an RxJava Consumer, calling it and dropping its result.
 */
package com.cylerex.overlay.service

import io.reactivex.functions.Consumer

private class FunctionConsumer(val function: (Any) -> Any): Consumer<Any> {
    override fun accept(value: Any) {
        function.invoke(value)
    }

}
