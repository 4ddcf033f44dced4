/*
 * Drives the floating overlay through nine states held by one StateMachine singleton. A state
 * changes when the current state's processMessage receives a message whose what equals the target
 * state's enter code. Every state records itself in mCurrentState on enter and in mLastState on
 * exit, then posts its own enter code through RxRelay.postByEventBus. Six of them also post that
 * code plus one on exit. Shared transition tables live in the sealed WorkingState and StaticState
 * groups, and the machine begins in the invisible state once setupStateMachine calls start.
 */
package com.cylerex.overlay.state

import android.os.Message

import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.state.framework.IState
import com.cylerex.overlay.state.framework.State
import com.cylerex.overlay.state.framework.StateMachine

/**
 * Being an object, the state instances and the current/last fields are shared by all callers; the
 * string is the name handed to the framework constructor.
 */
object FloatingStateMachine : StateMachine("FloatingMachine") {

    // Each state posts its enter code on enter and enter code + 1 on exit
    const val WHAT_IDLE_ENTER = 100
    /**
     * Codes step by ten, so an exit code such as 111 for light never equals another state's enter
     * code such as 120 for dark.
     */
    const val WHAT_LIGHT_ENTER = 110
    const val WHAT_DARK_ENTER = 120
    const val WHAT_DETECT_ENTER = 130
    const val WHAT_FIND_LOCATION_ENTER = 140
    const val WHAT_MENU_ENTER = 150
    const val WHAT_HIGHLIGHT_ENTER = 160
    const val WHAT_INVISIBLE_ENTER = 170
    const val WHAT_COPY_ENTER = 180

    /**
     * One instance per state; these initializers run before the init block below, so addState and
     * every transitionTo in the nested classes use these same objects.
     */
    private val lightState = FloatingState.StaticState.LightState()
    private val idleState = FloatingState.StaticState.IdleState()
    private val darkState = FloatingState.StaticState.DarkState()
    private val findLocationState = FloatingState.WorkingState.FindLocationState()
    private val detectState = FloatingState.WorkingState.DetectState()

    private val menuState = FloatingState.MenuState()
    private val highLightState = FloatingState.HighLightState()

    private val invisibleState = FloatingState.InvisibleState()
    private val copyState = FloatingState.CopyState()

    var grammarCheckEnable = false

    /**
     * Wraps getCurrentState, printing the stack trace and returning null if it throws, so callers
     * must handle null.
     */
    fun currentState(): IState? {
        return try {
            getCurrentState()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Assigned by FloatingState.enter to the state being entered.
     */
    private var mCurrentState: IState? = null

    /**
     * Assigned by FloatingState.exit, so after a move from invisible to light, lastState returns
     * the invisible instance.
     */
    private var mLastState: IState? = null

    fun lastState(): IState? {
        return mLastState
    }

    init {
        // Forcing isDbg to false means every guarded log call below is skipped unless it is set to
        // true again later.
        isDbg = false
        if (isDbg) {
            log(msg = "FloatingStateMachine#init")
        }
        addState(idleState)
        addState(lightState)
        addState(darkState)
        addState(findLocationState)
        addState(detectState)
        addState(menuState)
        addState(highLightState)
        addState(invisibleState)
        addState(copyState)
        // Invisible is the initial state, so its enter posts 170 once the machine starts.
        setInitialState(invisibleState)
    }

    fun setupStateMachine() {
        // Starts the machine built in init; the states are already added by then.
        start()
    }

    fun stopStateMachine() {
        // Quits the framework machine; nothing here clears mCurrentState or mLastState.
        quit()
    }

    sealed class FloatingState : State() {

        override fun enter() {
            super.enter()
            // Subclasses call super.enter first, so mCurrentState already points at the new state
            // when its enter code is posted.
            mCurrentState = this
        }

        override fun exit() {
            super.exit()
            mLastState = this
        }


        sealed class WorkingState : FloatingState() {
            /**
             * FindLocation and Detect share this table: only 110 moves them, always to light.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "WorkingState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(lightState)
                }
                // The framework base still runs after any transitionTo, and its result is what
                // gets returned.
                return super.processMessage(msg)
            }

            class FindLocationState : WorkingState() {
                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "FindLocationState#enter")
                    }
                    // FindLocation posts 140 on enter but adds nothing to exit, so leaving it only
                    // updates mLastState.
                    postMessage(WHAT_FIND_LOCATION_ENTER)
                }
            }

            open class DetectState : WorkingState() {
                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DetectState#enter")
                    }
                    postMessage(WHAT_DETECT_ENTER)
                }

                override fun exit() {
                    super.exit()

                    // Posts 131 after super.exit has already stored this state in mLastState.
                    postMessage(WHAT_DETECT_ENTER + 1)
                }
            }
        }

        sealed class StaticState : FloatingState() {
            /**
             * Light, idle and dark share this table, so any of them can move to invisible,
             * find-location, detect, highlight, menu or copy.
             */
            override fun processMessage(msg: Message?): Boolean {
                when (msg?.what) {
                    WHAT_INVISIBLE_ENTER -> transitionTo(invisibleState)
                    WHAT_FIND_LOCATION_ENTER -> transitionTo(findLocationState)
                    WHAT_DETECT_ENTER -> transitionTo(detectState)
                    WHAT_HIGHLIGHT_ENTER -> transitionTo(highLightState)
                    WHAT_MENU_ENTER -> transitionTo(menuState)
                    WHAT_COPY_ENTER -> transitionTo(copyState)
                }
                return super.processMessage(msg)
            }

            open class LightState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "LightState#enter")
                    }
                    // Light has no case for its own 110, so receiving that code while in light
                    // causes no move.
                    postMessage(WHAT_LIGHT_ENTER)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        // Checked before the shared table; 120 is not in that table, so this is
                        // the only path from light to dark.
                        WHAT_DARK_ENTER -> transitionTo(darkState)
                    }
                    return super.processMessage(msg)
                }

                override fun exit() {
                    super.exit()
                    if (isDbg) {
                        log(msg = "LightState#exit")
                    }
                    postMessage(WHAT_LIGHT_ENTER + 1)
                }
            }

            open class IdleState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "IdleState#enter")
                    }
                    postMessage(WHAT_IDLE_ENTER)
                }

                override fun exit() {
                    super.exit()
                    if (isDbg) {
                        log(msg = "IdleState#exit")
                    }
                    postMessage(WHAT_IDLE_ENTER + 1)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "IdleState#processMessage")
                    }

                    // Idle adds no moves of its own and leaves only through the shared static
                    // table, so it never goes straight to light.
                    return super.processMessage(msg)
                }
            }

            class DarkState : StaticState() {
                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DarkState#enter")
                    }
                    postMessage(WHAT_DARK_ENTER)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        // Dark is the only state that moves to idle, so light, then dark, then
                        // idle is the only way into idle.
                        WHAT_IDLE_ENTER -> transitionTo(idleState)
                    }

                    return super.processMessage(msg)
                }

                override fun exit() {
                    super.exit()
                    postMessage(WHAT_DARK_ENTER + 1)
                }
            }
        }

        /**
         * Reached with 160 from the static states or from the menu; it leaves on 110 to light or
         * on 170 to invisible.
         */
        class HighLightState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "HighLightState#enter")
                }
                postMessage(WHAT_HIGHLIGHT_ENTER)
            }

            override fun exit() {
                super.exit()
                postMessage(WHAT_HIGHLIGHT_ENTER + 1)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "InvisibleState#processMessage")
                }

                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(lightState)
                    WHAT_INVISIBLE_ENTER -> transitionTo(invisibleState)
                }
                return super.processMessage(msg)
            }
        }

        /**
         * Reached with 150 from the static states; it can go on to light, highlight, invisible or
         * find-location.
         */
        class MenuState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "MenuState#enter")
                }
                postMessage(WHAT_MENU_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "MenuState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(lightState)
                    WHAT_HIGHLIGHT_ENTER -> transitionTo(highLightState)
                    WHAT_INVISIBLE_ENTER -> transitionTo(invisibleState)
                    WHAT_FIND_LOCATION_ENTER -> transitionTo(findLocationState)
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "MenuState#exit")
                }
                postMessage(WHAT_MENU_ENTER + 1)
            }
        }

        /**
         * Reached with 180 from the static states or from invisible; only 110 moves it, back to
         * light.
         */
        class CopyState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_COPY_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "CopyState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(lightState)
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "CopyState#exit")
                }
            }
        }

        /**
         * This initial state moves only on 110 to light or on 180 to copy, and every other code
         * goes to the framework base alone.
         */
        class InvisibleState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_INVISIBLE_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "InvisibleState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(lightState)
                    WHAT_COPY_ENTER -> transitionTo(copyState)
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "InvisibleState#exit")
                }
            }
        }

        protected fun postMessage(what: Int) {
            // Takes a pooled Message with no target handler and only what set, then hands it to
            // RxRelay.postByEventBus.
            RxRelay.postByEventBus(Message.obtain(null, what))
        }
    }

}
