/*
 * Drives a floating overlay through a closed set of singleton states. A state changes only when
 * the current state accepts the incoming message's what code. On entry, each state posts a Message
 * to RxRelay carrying its own ENTER code, and several exits also post an RxRelay EXIT event, so
 * listeners hear about each change. Dark, Light and Idle check their own codes first and then fall
 * through, via Kotlin inheritance, to StaticState's shared handler. The machine is built in init,
 * starts in InvisibleState, and is started by setupStateMachine.
 */
package com.cylerex.inner.overlay.state

import android.os.Message
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.state.framework.IState
import com.cylerex.inner.overlay.state.framework.State
import com.cylerex.inner.overlay.state.framework.StateMachine

object FloatingStateMachine : StateMachine("FloatingMachine") {

    /**
     * Set from FloatingState.enter to the state most recently entered.
     */
    private var mCurrentState: IState? = null

    /**
     * Set from FloatingState.exit, so it holds the state most recently left; it stays null until
     * the first exit happens.
     */
    private var mLastState: IState? = null

    /**
     * Reads the inherited currentState. Any exception it throws is printed and turned into a null
     * return instead of being propagated.
     */
    fun currentState(): IState? {
        return try {
            currentState
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * After a move from Invisible to Light, for example, this returns InvisibleState.
     */
    fun lastState(): IState? {
        return mLastState
    }

    /**
     * Each code has two roles. As an incoming what, it asks for entry to the named state. Each
     * state also posts its own code when entered. Only states that list a code react to it;
     * CopyState, for example, ignores 120.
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

    /**
     * Runs on first access of the object. All nine states are registered before the initial state
     * is set, and every state named in a transitionTo call is among them.
     */
    init {
        // Because isDbg is forced to false here, every log call guarded by it below is skipped.
        isDbg = false
        if (isDbg) {
            log(msg = "FloatingStateMachine#init")
        }
        addState(FloatingState.StaticState.IdleState)
        addState(FloatingState.StaticState.LightState)
        addState(FloatingState.StaticState.DarkState)
        addState(FloatingState.WorkingState.FindLocationState)
        addState(FloatingState.WorkingState.DetectState)
        addState(FloatingState.MenuState)
        addState(FloatingState.HighLightState)
        addState(FloatingState.InvisibleState)
        addState(FloatingState.CopyState)
        // InvisibleState accepts only WHAT_LIGHT_ENTER and WHAT_COPY_ENTER. Any other code sent
        // right after start is passed on without a transition.
        setInitialState(FloatingState.InvisibleState)
    }

    fun setupStateMachine() {
        start()
    }

    fun stopStateMachine() {
        quit()
    }

    /**
     * The class is sealed and every concrete subclass is an object, so the set of states is closed
     * and each state is one shared instance.
     */
    sealed class FloatingState : State() {

        /**
         * The framework's enter runs before this state is recorded in mCurrentState.
         */
        override fun enter() {
            super.enter()
            mCurrentState = this
        }

        override fun exit() {
            super.exit()
            mLastState = this
        }

        /**
         * Message.obtain with a null target gives a pooled Message that carries only what. It is
         * handed to RxRelay rather than sent through a Handler.
         */
        protected fun postMessage(what: Int) {
            val message = Message.obtain(null, what)
            RxRelay.postByEventBus(message)
        }

        sealed class WorkingState : FloatingState() {

            /**
             * Shared by DetectState and FindLocationState. Only WHAT_LIGHT_ENTER leaves a working
             * state, so these states cannot jump straight to the menu, the highlight or the hidden
             * state. The message is still passed on to super.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "WorkingState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(StaticState.LightState)
                    }
                }
                return super.processMessage(msg)
            }

            object DetectState : WorkingState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DetectState#enter")
                    }
                    postMessage(WHAT_DETECT_ENTER)
                }

                override fun exit() {
                    super.exit()
                    // Exit notifications use RxRelay's EVENT constants, not the WHAT codes.
                    // FindLocationState has no exit override, so leaving it posts nothing.
                    postMessage(RxRelay.EVENT_DETECT_EXIT)
                }
            }

            object FindLocationState : WorkingState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "FindLocationState#enter")
                    }
                    postMessage(WHAT_FIND_LOCATION_ENTER)
                }
            }
        }

        sealed class StaticState : FloatingState() {

            object DarkState : StaticState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "DarkState#enter")
                    }
                    postMessage(WHAT_DARK_ENTER)
                }

                override fun exit() {
                    super.exit()
                    postMessage(RxRelay.EVENT_DARK_EXIT)
                }

                /**
                 * From Dark, code 100 moves to Idle. Other codes, such as 130, reach
                 * StaticState.processMessage through the super call.
                 */
                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        WHAT_IDLE_ENTER -> transitionTo(IdleState)
                    }
                    return super.processMessage(msg)
                }
            }

            object LightState : StaticState() {

                override fun enter() {
                    super.enter()
                    if (isDbg) {
                        log(msg = "LightState#enter")
                    }
                    postMessage(WHAT_LIGHT_ENTER)
                }

                /**
                 * Light moves to Dark on 120 but has no direct route to Idle. The only transition
                 * to Idle is Dark's handler for 100.
                 */
                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "LightState#processMessage")
                    }
                    when (msg?.what) {
                        WHAT_DARK_ENTER -> transitionTo(DarkState)
                    }
                    return super.processMessage(msg)
                }

                override fun exit() {
                    super.exit()
                    if (isDbg) {
                        log(msg = "LightState#exit")
                    }
                    postMessage(RxRelay.EVENT_LIGHT_EXIT)
                }
            }

            object IdleState : StaticState() {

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
                    postMessage(RxRelay.EVENT_IDLE_EXIT)
                }

                /**
                 * Idle returns to Light on 110, which closes the cycle Light to Dark to Idle to
                 * Light.
                 */
                override fun processMessage(msg: Message?): Boolean {
                    if (isDbg) {
                        log(msg = "IdleState#processMessage")
                    }
                    when (msg?.what) {
                        WHAT_LIGHT_ENTER -> {
                            transitionTo(LightState)
                        }
                    }
                    return super.processMessage(msg)
                }
            }

            /**
             * Holds the exits shared by Dark, Light and Idle. It runs after each subclass's own
             * when block, because every subclass ends with super.processMessage. None of these
             * codes overlap a subclass's own code, so at most one transition is requested. For
             * example, Idle receiving 150 moves to MenuState.
             */
            override fun processMessage(msg: Message?): Boolean {
                when (msg?.what) {
                    WHAT_DETECT_ENTER -> {
                        transitionTo(WorkingState.DetectState)
                    }
                    WHAT_FIND_LOCATION_ENTER -> {
                        transitionTo(WorkingState.FindLocationState)
                    }
                    WHAT_MENU_ENTER -> {
                        transitionTo(MenuState)
                    }
                    WHAT_HIGHLIGHT_ENTER -> {
                        transitionTo(HighLightState)
                    }
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(InvisibleState)
                    }
                    WHAT_COPY_ENTER -> {
                        transitionTo(CopyState)
                    }
                }
                return super.processMessage(msg)
            }
        }

        /**
         * From the menu the overlay can go to locating, highlight, hidden or Light, but not to
         * detect or copy.
         */
        object MenuState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "MenuState#enter")
                }
                postMessage(WHAT_MENU_ENTER)
            }

            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "MenuState#exit")
                }
                // Posted after the framework exit and after mLastState is set to MenuState.
                postMessage(RxRelay.EVENT_MENU_EXIT)
            }

            /**
             * Codes not listed here, such as 130 or 180, cause no transition from the menu.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "MenuState#processMessage")
                }
                when (msg?.what) {
                    WHAT_FIND_LOCATION_ENTER -> {
                        transitionTo(WorkingState.FindLocationState)
                    }
                    WHAT_HIGHLIGHT_ENTER -> {
                        transitionTo(HighLightState)
                    }
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(InvisibleState)
                    }
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(StaticState.LightState)
                    }
                }
                return super.processMessage(msg)
            }
        }

        /**
         * The highlight state is entered from the menu or from any static state.
         */
        object HighLightState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "HighLightState#enter")
                }
                postMessage(WHAT_HIGHLIGHT_ENTER)
            }

            override fun exit() {
                super.exit()
                postMessage(RxRelay.EVENT_HIGHLIGHT_EXIT)
            }

            /**
             * The highlight state leaves only on 170, to InvisibleState, or on 110, to LightState.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "InvisibleState#processMessage")
                }
                when (msg?.what) {
                    WHAT_INVISIBLE_ENTER -> {
                        transitionTo(InvisibleState)
                    }
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(StaticState.LightState)
                    }
                }
                return super.processMessage(msg)
            }

        }

        /**
         * This is the initial state. It is also reachable from the menu, the highlight state and
         * every static state.
         */
        object InvisibleState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_INVISIBLE_ENTER)
            }

            /**
             * From the start, 110 shows the overlay in LightState and 180 moves to CopyState. No
             * other code changes state here.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "InvisibleState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(StaticState.LightState)
                    }
                    WHAT_COPY_ENTER -> {
                        transitionTo(CopyState)
                    }
                }
                return super.processMessage(msg)
            }

            /**
             * Unlike Menu or HighLight, leaving this state posts no EXIT event; only mLastState is
             * updated.
             */
            override fun exit() {
                super.exit()
                if (isDbg) {
                    log(msg = "InvisibleState#exit")
                }
            }
        }


        /**
         * Reachable from InvisibleState and from the static states.
         */
        object CopyState : FloatingState() {

            override fun enter() {
                super.enter()
                if (isDbg) {
                    log(msg = "InvisibleState#enter")
                }
                postMessage(WHAT_COPY_ENTER)
            }

            /**
             * The only way out of CopyState is code 110, to LightState.
             */
            override fun processMessage(msg: Message?): Boolean {
                if (isDbg) {
                    log(msg = "CopyState#processMessage")
                }
                when (msg?.what) {
                    WHAT_LIGHT_ENTER -> {
                        transitionTo(StaticState.LightState)
                    }
                }
                return super.processMessage(msg)
            }

            /**
             * Leaving CopyState posts no EXIT event, so listeners see the next state's ENTER code
             * instead.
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
