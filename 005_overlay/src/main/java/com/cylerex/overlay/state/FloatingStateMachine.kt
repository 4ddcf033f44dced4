/*
 * Drives the floating window through nine singleton states on one state machine and announces
 * every change on the RxRelay bus. Each state's processMessage turns an incoming message code into
 * a transitionTo call. Its enter posts its own WHAT_*_ENTER code, and most exits post that code
 * plus one, so the same codes act both as commands fed to the machine and as notifications sent
 * out. StaticState and WorkingState hold the transitions their members share. Enter and exit
 * record the current and last state in fields of the object.
 */
package com.cylerex.overlay.state

import android.os.Message
import com.cylerex.overlay.RxRelay
import com.cylerex.overlay.state.framework.IState
import com.cylerex.overlay.state.framework.State
import com.cylerex.overlay.state.framework.StateMachine

/**
 * The floating window state machine.
 */
object FloatingStateMachine : StateMachine("Floating") {

    /**
     * Posted when entering [FloatingState.StaticState.IdleState].
     */
    const val WHAT_IDLE_ENTER: Int = 100

    /**
     * Posted when entering [FloatingState.StaticState.LightState].
     */
    const val WHAT_LIGHT_ENTER: Int = 110

    /**
     * Posted when entering [FloatingState.StaticState.DarkState].
     */
    const val WHAT_DARK_ENTER: Int = 120

    /**
     * Posted when entering [FloatingState.WorkingState.DetectState].
     */
    const val WHAT_DETECT_ENTER: Int = 130

    /**
     * Posted when entering [FloatingState.WorkingState.FindLocationState].
     */
    const val WHAT_FIND_LOCATION_ENTER: Int = 140

    /**
     * Posted when entering [FloatingState.MenuState].
     */
    const val WHAT_MENU_ENTER: Int = 150

    /**
     * Posted when entering [FloatingState.HighLightState].
     */
    const val WHAT_HIGHLIGHT_ENTER: Int = 160

    /**
     * Posted when entering [FloatingState.InvisibleState].
     */
    const val WHAT_INVISIBLE_ENTER: Int = 170

    /**
     * Posted when entering [FloatingState.CopyState].
     */
    const val WHAT_COPY_ENTER: Int = 180

    /**
     * The current state.
     */
    private var mCurrentState: IState? = null

    /**
     * The last state.
     */
    private var mLastState: IState? = null

    /**
     * The current state, or null if it can't be read.
     */
    fun currentState(): IState? {
        // The base machine's currentState read is guarded, so an exception from it is printed and
        // callers get null instead of a throw.
        return try {
            currentState
        } catch (error: Exception) {
            error.printStackTrace()
            null
        }
    }

    /**
     * Holds the state whose exit ran most recently, and stays null until the first exit.
     */
    fun lastState(): IState? = mLastState

    /**
     * Runs on first access to this object, so all nine states are registered and InvisibleState is
     * made initial before setupStateMachine can call start.
     */
    init {
        setDbg(false)
        if (isDbg) {
            log(msg = "FloatingStateMachine#init")
        }
        // Each state is added without a parent argument, so the transitions shared by StaticState
        // and WorkingState members come from Kotlin inheritance of processMessage rather than from
        // the machine.
        addState(FloatingState.StaticState.IdleState)
        addState(FloatingState.StaticState.LightState)
        addState(FloatingState.StaticState.DarkState)
        addState(FloatingState.WorkingState.FindLocationState)
        addState(FloatingState.WorkingState.DetectState)
        addState(FloatingState.MenuState)
        addState(FloatingState.HighLightState)
        addState(FloatingState.InvisibleState)
        addState(FloatingState.CopyState)
        // After start the machine sits in InvisibleState, whose handler accepts only LIGHT and
        // COPY codes.
        setInitialState(FloatingState.InvisibleState)
    }

    /**
     * Starts the state machine.
     */
    fun setupStateMachine() {
        start()
    }

    /**
     * Completely stops the state machine.
     */
    fun stopStateMachine() {
        quit()
    }

    /**
     * The abstraction of the floating state.
     */
    sealed class FloatingState: State() {

        /**
         * Enters the floating state and records it as the current one.
         */
        override fun enter() {
            super.enter()
            // super.enter runs first, then this object is stored as the current state in the
            // machine-wide field.
            mCurrentState = this
        }

        override fun exit() {
            super.exit()
            // Every FloatingState shares this, so after any transition lastState() returns the
            // state just left; for example, moving from LightState to DarkState leaves LightState
            // in the field.
            mLastState = this
        }

        /**
         * Post message by [RxRelay].
         */
        protected fun postMessage(what: Int) {
            // The Message has a null target Handler and carries only the what code, so receivers
            // on the RxRelay bus must switch on what alone.
            RxRelay.postByEventBus(Message.obtain(null, what))
        }

        /**
         * Static state
         */
        sealed class StaticState: FloatingState() {

            /**
             * Shared by IdleState, LightState and DarkState: each of the INVISIBLE, FIND_LOCATION,
             * DETECT, HIGHLIGHT, MENU and COPY codes switches to its named state, while a LIGHT
             * code is not handled, so IdleState cannot return to LightState directly.
             */
            override fun processMessage(msg: Message?): Boolean {
                when(msg?.what) {
                    WHAT_INVISIBLE_ENTER -> transitionTo(InvisibleState)
                    WHAT_FIND_LOCATION_ENTER -> transitionTo(WorkingState.FindLocationState)
                    WHAT_DETECT_ENTER -> transitionTo(WorkingState.DetectState)
                    WHAT_HIGHLIGHT_ENTER -> transitionTo(HighLightState)
                    WHAT_MENU_ENTER -> transitionTo(MenuState)
                    WHAT_COPY_ENTER -> transitionTo(CopyState)
                }
                // The message is passed on to the base handler after any transition, and the base
                // result becomes this handler's result.
                return super.processMessage(msg)
            }

            /**
             * The idle state.
             */
            object IdleState: StaticState() {

                /**
                 * Reached only from DarkState on an IDLE code, so the path from start runs
                 * Invisible, then Light on code 110, then Dark on 120, then Idle on 100.
                 */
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
                    // Posts 101 on leaving; each exit code is its enter code plus one, which never
                    // matches another WHAT constant because those are spaced ten apart.
                    postMessage(WHAT_IDLE_ENTER + 1)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "IdleState#processMessage")
                    }
                    return super.processMessage(msg)
                }
            }

            /**
             * The light state; moves to [DarkState] on [WHAT_DARK_ENTER].
             */
            object LightState: StaticState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "LightState#enter")
                    }
                    // Posts 110, the same code that moved the machine here from InvisibleState,
                    // MenuState, HighLightState, CopyState or a working state.
                    postMessage(WHAT_LIGHT_ENTER)
                }

                /**
                 * DARK is handled here before deferring to StaticState, whose codes do not include
                 * DARK, so a DARK code causes one transition only.
                 */
                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when(msg?.what) {
                        WHAT_DARK_ENTER -> {
                            transitionTo(DarkState)
                        }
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

            /**
             * The dark state; moves to [IdleState] on [WHAT_IDLE_ENTER].
             */
            object DarkState: StaticState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DarkState#enter")
                    }
                    // Reached only from LightState on a DARK code.
                    postMessage(WHAT_DARK_ENTER)
                }

                override fun exit() {
                    super.exit()
                    // Posts 121 when leaving, for example after an IDLE code moves the machine to
                    // IdleState.
                    postMessage(WHAT_DARK_ENTER +1)
                }

                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when(msg?.what) {
                        // IDLE is the only route into IdleState; other codes fall through to the
                        // shared StaticState transitions.
                        WHAT_IDLE_ENTER -> transitionTo(IdleState)
                    }
                    return super.processMessage(msg)
                }
            }
        }

        /**
         * The working states; they move to the light state on [WHAT_LIGHT_ENTER].
         */
        sealed class WorkingState: FloatingState() {

            /**
             * Shared by DetectState and FindLocationState: a working state is left only on a LIGHT
             * code, which returns to LightState, and no other code causes a transition here.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "WorkingState#processMessage")
                }
                when(msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(StaticState.LightState)
                }
                return super.processMessage(msg)
            }

            /**
             * The detect state.
             */
            object DetectState: WorkingState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DetectState#enter")
                    }
                    // Entered only from a static state on a DETECT code.
                    postMessage(WHAT_DETECT_ENTER)
                }

                override fun exit() {
                    super.exit()
                    // Posts 131 (130 plus one) when a LIGHT code moves the machine out of
                    // DetectState.
                    postMessage(WHAT_DETECT_ENTER + 1)
                }
            }

            /**
             * The find location state.
             */
            object FindLocationState: WorkingState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "FindLocationState#enter")
                    }
                    // Entered on a FIND_LOCATION code from a static state or from MenuState; exit
                    // is not overridden here, so leaving posts no exit code.
                    postMessage(WHAT_FIND_LOCATION_ENTER)
                }
            }
        }

        /**
         * The menu state.
         */
        object MenuState: FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "MenuState#enter")
                }
                // Entered only from a static state on a MENU code.
                postMessage(WHAT_MENU_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "MenuState#processMessage")
                }
                // Only four codes lead away from the menu; DETECT, MENU and COPY are not among
                // them, so a DETECT code sent while in this state causes no transition.
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(StaticState.LightState)
                    WHAT_INVISIBLE_ENTER -> transitionTo(InvisibleState)
                    WHAT_FIND_LOCATION_ENTER -> transitionTo(WorkingState.FindLocationState)
                    WHAT_HIGHLIGHT_ENTER -> transitionTo(HighLightState)
                }
                return super.processMessage(msg)
            }

            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "MenuState#exit")
                }
                // Posts 151 on leaving, so bus listeners see 150 and then 151 around each menu
                // visit.
                postMessage(WHAT_MENU_ENTER + 1)
            }
        }

        /**
         * The highlight state.
         */
        object HighLightState: FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "HighLightState#enter")
                }
                // Entered on a HIGHLIGHT code from any static state or from MenuState.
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
                // From the highlight state only LIGHT and INVISIBLE lead away, to LightState and
                // InvisibleState respectively.
                when(msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(StaticState.LightState)
                    WHAT_INVISIBLE_ENTER -> transitionTo(InvisibleState)
                }
                return super.processMessage(msg)
            }


        }

        /**
         * The invisible state, which is the initial state.
         */
        object InvisibleState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                // Posts 170, whether on the first entry after start or on return from a static
                // state, MenuState or HighLightState.
                postMessage(WHAT_INVISIBLE_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "InvisibleState#processMessage")
                }
                // LIGHT begins the static path and COPY goes straight to CopyState; these are the
                // only exits from the initial state.
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(StaticState.LightState)
                    WHAT_COPY_ENTER -> transitionTo(CopyState)
                }
                return super.processMessage(msg)
            }

            /**
             * Leaving InvisibleState posts no exit code, so listeners see only 170 on entry.
             */
            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "InvisibleState#exit")
                }
            }
        }

        /**
         * The copy state.
         */
        object CopyState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                // Entered from InvisibleState or from any static state on a COPY code.
                postMessage(WHAT_COPY_ENTER)
            }

            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "CopyState#processMessage")
                }
                // CopyState is left only on a LIGHT code, which moves the machine to LightState.
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> transitionTo(StaticState.LightState)
                }
                return super.processMessage(msg)
            }

            /**
             * Leaving CopyState posts no exit code either, so only 180 marks a copy visit on the
             * bus.
             */
            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "CopyState#exit")
                }
            }
        }
    }
}
