/*
 * Runs a singleton state machine for a floating overlay, where the what code of a Message names
 * the state to enter. Each state's processMessage decides which codes it accepts and calls
 * transitionTo. A code the current state does not list causes no transition. On entry every state
 * records itself in mCurrentState and posts its own code on the RxRelay event bus, so listeners
 * can follow the overlay's mode. Most states also post the code plus one on exit. The init block
 * registers all nine states and picks InvisibleState as initial; setupStateMachine starts the
 * machine and stopStateMachine quits it.
 */
package com.cylerex.overlay.state

import android.os.Message

import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.state.framework.IState
import com.cylerex.overlay.state.framework.State
import com.cylerex.overlay.state.framework.StateMachine

object FloatingStateMachine : StateMachine("FloatingMachine") {

    /**
     * The codes are ten apart so that an exit code, which is the enter code plus one, never
     * collides with another state's code: LightState posts 110 on entry and 111 on exit, which is
     * still below DarkState's 120.
     */
    const val WHAT_IDLE_ENTER = 100
    const val WHAT_LIGHT_ENTER = 110
    const val WHAT_DARK_ENTER = 120
    const val WHAT_DETECT_ENTER = 130
    const val WHAT_FIND_LOCATION_ENTER = 140
    const val WHAT_MENU_ENTER = 150
    const val WHAT_HIGHLIGHT_ENTER = 160
    const val WHAT_INVISIBLE_ENTER = 170
    const val WHAT_COPY_ENTER = 180

    private val lightState = LightState()
    private val idleState = IdleState()
    private val darkState = DarkState()
    private val findLocationState = FindLocationState()
    private val detectState = DetectState()
    private val menuState = MenuState()
    private val highLightState = HighLightState()
    private val invisibleState = InvisibleState()
    private val copyState = CopyState()
    /**
     * Only FloatingState.enter and exit write these two fields; mLastState stays null until the
     * first state exits.
     */
    private var mCurrentState: IState? = null
    private var mLastState: IState? = null
    var grammarCheckEnable = false

    init {
        setDbg(false)
        if (isDbg()) {
            log(msg = "FloatingStateMachine#init")
        }
        // A state must be registered here before it can be a transitionTo target, and all nine
        // states are added.
        addState(idleState)
        addState(lightState)
        addState(darkState)

        addState(findLocationState)
        addState(detectState)
        addState(menuState)
        addState(highLightState)

        addState(invisibleState)
        addState(copyState)

        // InvisibleState is the starting point, and only WHAT_LIGHT_ENTER or WHAT_COPY_ENTER moves
        // the machine out of it.
        setInitialState(invisibleState)
    }

    /**
     * Reads the base machine's currentState property rather than mCurrentState; if that read
     * throws, the trace is printed and null is returned.
     */
    fun currentState(): IState? {
        try {
            return currentState
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Holds the state whose exit ran most recently, or null before any state has exited.
     */
    fun lastState() = mLastState

    fun setupStateMachine() {
        start()
    }

    fun stopStateMachine() {
        quit()
    }

    /**
     * Base class of all nine states. Its enter and exit update the shared mCurrentState and
     * mLastState fields, so each subclass override calls super first, as every override here does.
     */
    sealed class FloatingState : State() {
        override fun enter() {
            super.enter()
            mCurrentState = this@FloatingState
        }

        override fun exit() {
            super.exit()
            mLastState = this@FloatingState
        }

        // Broadcasts state changes; exit events use the enter code + 1
        protected fun postMessage(what: Int) {
            // Message.obtain with a null handler builds a message with no target, used only as the
            // payload passed to RxRelay.postByEventBus.
            RxRelay.postByEventBus(Message.obtain(null, what))
        }

        /**
         * Shared handling for IdleState, DarkState and LightState: any of the six codes listed
         * here moves the machine to the matching state. Subclasses test their own codes before
         * calling this method, and because their codes do not overlap these six, at most one
         * transition fires per message.
         */
        sealed class StaticState : FloatingState() {
            override fun processMessage(msg: Message?): Boolean {
                when (msg?.what) {
                    WHAT_FIND_LOCATION_ENTER -> {
                        transitionTo(findLocationState)
                    }
                    WHAT_DETECT_ENTER -> {
                        transitionTo(detectState)
                    }
                    WHAT_MENU_ENTER -> {
                        transitionTo(menuState)
                    }
                    WHAT_HIGHLIGHT_ENTER -> {
                        transitionTo(highLightState)
                    }
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(invisibleState)
                    }
                    WHAT_COPY_ENTER -> {
                        transitionTo(copyState)
                    }
                }
                return super.processMessage(msg)
            }

            /**
             * IdleState adds no codes of its own, so it leaves only through the six shared
             * StaticState codes; it posts 100 on entry and 101 on exit.
             */
            open class IdleState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg()) {
                        log(msg = "IdleState#enter")
                    }
                    postMessage(WHAT_IDLE_ENTER)
                }

                override fun exit() {
                    super.exit()
                    if (isDbg()) {
                        log(msg = "IdleState#exit")
                    }
                    postMessage(WHAT_IDLE_ENTER + 1)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg()) {
                        log(msg = "IdleState#processMessage")
                    }
                    return super.processMessage(msg)
                }
            }

            /**
             * Besides the shared codes, DarkState accepts WHAT_IDLE_ENTER. For example, message
             * 100 moves it to IdleState: its exit posts 121 and IdleState's enter posts 100.
             */
            class DarkState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg()) {
                        log(msg = "DarkState#enter")
                    }
                    postMessage(WHAT_DARK_ENTER)
                }

                override fun exit() {
                    super.exit()
                    postMessage(WHAT_DARK_ENTER + 1)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg()) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        WHAT_IDLE_ENTER -> {
                            transitionTo(idleState)
                        }
                    }
                    return super.processMessage(msg)
                }
            }

            /**
             * LightState adds only WHAT_DARK_ENTER, so IdleState can be reached from here only by
             * way of DarkState.
             */
            open class LightState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg()) {
                        log(msg = "LightState#enter")
                    }
                    postMessage(WHAT_LIGHT_ENTER)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg()) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        WHAT_DARK_ENTER -> {
                            transitionTo(darkState)
                        }
                    }
                    return super.processMessage(msg)
                }

                override fun exit() {
                    super.exit()
                    if (isDbg()) {
                        log(msg = "LightState#exit")
                    }
                    postMessage(WHAT_LIGHT_ENTER + 1)
                }
            }
        }

        /**
         * Shared handling for DetectState and FindLocationState: WHAT_LIGHT_ENTER is the only code
         * that moves a working state, and it always leads to LightState.
         */
        sealed class WorkingState : FloatingState() {
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg()) {
                    log(msg = "WorkingState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(lightState)
                    }
                }
                return super.processMessage(msg)
            }

            /**
             * DetectState posts 130 on entry and 131 on exit.
             */
            open class DetectState : WorkingState() {
                override fun enter() {
                    super.enter()
                    if (isDbg()) {
                        log(msg = "DetectState#enter")
                    }
                    postMessage(WHAT_DETECT_ENTER)
                }

                override fun exit() {
                    super.exit()
                    postMessage(WHAT_DETECT_ENTER + 1)
                }
            }

            /**
             * FindLocationState overrides only enter, so it posts 140 on entry and nothing on
             * exit.
             */
            class FindLocationState : WorkingState() {
                override fun enter() {
                    super.enter()
                    if (isDbg()) {
                        log(msg = "FindLocationState#enter")
                    }
                    postMessage(WHAT_FIND_LOCATION_ENTER)
                }
            }
        }

        /**
         * MenuState accepts WHAT_LIGHT_ENTER, WHAT_FIND_LOCATION_ENTER, WHAT_INVISIBLE_ENTER and
         * WHAT_HIGHLIGHT_ENTER. Any other code, such as WHAT_DETECT_ENTER, leaves it in place.
         */
        class MenuState : FloatingState() {
            override fun enter() {
                super.enter()
                if (isDbg()) {
                    log(msg = "MenuState#enter")
                }
                postMessage(WHAT_MENU_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg()) {
                    log(msg = "MenuState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(lightState)
                    }
                    WHAT_FIND_LOCATION_ENTER -> {
                        transitionTo(findLocationState)
                    }
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(invisibleState)
                    }
                    WHAT_HIGHLIGHT_ENTER -> {
                        transitionTo(highLightState)
                    }
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg()) {
                    log(msg = "MenuState#exit")
                }
                postMessage(WHAT_MENU_ENTER + 1)
            }
        }

        /**
         * HighLightState can leave only for LightState or InvisibleState; it posts 160 on entry
         * and 161 on exit.
         */
        class HighLightState : FloatingState() {
            override fun enter() {
                super.enter()
                if (isDbg()) {
                    log(msg = "HighLightState#enter")
                }
                postMessage(WHAT_HIGHLIGHT_ENTER)
            }

            override fun exit() {
                super.exit()
                postMessage(WHAT_HIGHLIGHT_ENTER + 1)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg()) {
                    log(msg = "InvisibleState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(lightState)
                    }
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(invisibleState)
                    }
                }
                return super.processMessage(msg)
            }
        }

        /**
         * This is the initial state. Its exit posts no code, so leaving it produces only the new
         * state's entry event.
         */
        class InvisibleState : FloatingState() {
            override fun enter() {
                super.enter()
                if (isDbg()) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_INVISIBLE_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg()) {
                    log(msg = "InvisibleState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(lightState)
                    }
                    WHAT_COPY_ENTER -> {
                        transitionTo(copyState)
                    }
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg()) {
                    log(msg = "InvisibleState#exit")
                }
            }
        }

        /**
         * CopyState can be reached from any static state or from InvisibleState, and it leaves
         * only through WHAT_LIGHT_ENTER. Like InvisibleState, its exit posts no code.
         */
        class CopyState : FloatingState() {
            override fun enter() {
                super.enter()
                if (isDbg()) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_COPY_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg()) {
                    log(msg = "CopyState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(lightState)
                    }
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg()) {
                    log(msg = "CopyState#exit")
                }
            }
        }
    }
}
