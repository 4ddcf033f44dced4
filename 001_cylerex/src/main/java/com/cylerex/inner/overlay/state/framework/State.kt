package com.cylerex.inner.overlay.state.framework

import android.os.Message

/**
 * Base of every state: does nothing on enter and exit and leaves every message unhandled.
 */
open class State : IState {
    override fun enter() {}

    override fun exit() {}

    override fun processMessage(msg: Message?): Boolean = IState.NOT_HANDLED

    /**
     * Uses the runtime class, so each subclass reports its own name without overriding this.
     */
    override fun getName(): String = javaClass.simpleName
}
