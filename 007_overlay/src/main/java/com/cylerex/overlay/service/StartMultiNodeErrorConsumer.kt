/*
 * Prints the stack trace of an RxJava error, then sends FloatingStateMachine the WHAT_LIGHT_ENTER
 * code to move it to its light state.
 */
package com.cylerex.overlay.service

import com.cylerex.overlay.state.FloatingStateMachine

import io.reactivex.functions.Consumer

object StartMultiNodeErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
    }
}
