package com.cylerex.inner.overlay.state.framework;

import android.os.Message;

/**
 * A single state, entered and exited by its owning state machine as messages arrive.
 */
public interface IState {

    /**
     * Return values of processMessage, named so callers do not compare against bare booleans.
     */
    boolean HANDLED = true;
    boolean NOT_HANDLED = false;

    /**
     * Enter this state.
     */
    void enter();

    /**
     * Exit this state.
     */
    void exit();

    /**
     * Process the message; returns HANDLED or NOT_HANDLED.
     */
    boolean processMessage(Message msg);

    String getName();
}
