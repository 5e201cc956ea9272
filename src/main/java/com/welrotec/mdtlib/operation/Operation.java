package com.welrotec.mdtlib.operation;

import com.welrotec.mdtlib.subscription.interfaces.Subscription;

/**
 * Activity that runs from its creation and ends exactly once: by itself or by terminate().
 */
public interface Operation {
    /**
     * Ends the operation. Calling it on an ended operation does nothing.
     */
    void terminate();

    /**
     * Fired once, when the operation ends.
     */
    Subscription<Runnable> endedEvent();

    /**
     * Once true, it stays true, because an operation ends only once.
     */
    boolean isEnded();
}
