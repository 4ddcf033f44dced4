package com.cylerex.inner.overlay.state.framework

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log

/**
 * Runs its states on its own HandlerThread: each message goes to the current state, and a
 * transitionTo made while handling it takes effect afterwards, calling exit() on the old state and
 * enter() on the new one. A transition to the current state changes nothing.
 */
open class StateMachine(private val name: String) {
    var isDbg = false
    /**
     * Only states added here can be entered. A transition to any other state is dropped.
     */
    private val states = LinkedHashSet<IState>()
    private var initialState: IState? = null
    private var destState: IState? = null
    /**
     * Volatile because it changes on the machine thread but may be read from other threads.
     */
    @Volatile
    var currentState: IState? = null
        private set
    private val thread = HandlerThread(name).apply { start() }
    private val handler = object : Handler(thread.looper) {
        override fun handleMessage(msg: Message) {
            // Before start() runs or after quit(), no state is current, so messages are only
            // logged, and only in debug.
            if (currentState?.processMessage(msg) != IState.HANDLED && isDbg) {
                log(msg = "unhandled message what=${msg.what} in ${currentState?.name}")
            }
            performTransition()
        }
    }

    fun log(msg: String) {
        Log.d(name, msg)
    }

    fun addState(state: State) {
        states.add(state)
    }

    fun setInitialState(state: State) {
        initialState = state
    }

    /**
     * Posted, so the initial enter() runs on the machine thread. If no initial state is set,
     * nothing is entered.
     */
    fun start() {
        handler.post {
            destState = initialState
            performTransition()
        }
    }

    fun quit() {
        handler.post {
            currentState?.exit()
            currentState = null
            thread.quitSafely()
        }
    }

    fun sendMessage(what: Int) {
        handler.sendMessage(handler.obtainMessage(what))
    }

    fun transitionTo(state: IState) {
        destState = state
    }

    private fun performTransition() {
        val dest = destState ?: return
        destState = null
        if (dest == currentState || dest !in states) return
        currentState?.exit()
        currentState = dest
        dest.enter()
    }
}
