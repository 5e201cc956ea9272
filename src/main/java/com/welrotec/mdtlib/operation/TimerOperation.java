package com.welrotec.mdtlib.operation;

import com.welrotec.mdtlib.concurrency.CTHandler;

/**
 * Runs an action once after a delay on the CTHandler thread, then ends by itself.
 * Terminating it earlier cancels the action.
 */
public class TimerOperation extends SimpleOperation {
    private final Runnable _action;
    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            // The action runs first, so it can still replace this timer as a composite's slave
            // before the timer's end is announced.
            _action.run();
            terminate();
        }
    };

    public TimerOperation(long delayMillis, Runnable action) {
        _action = action;
        // The removeCallbacks below cancels this post when the timer is terminated before the
        // delay.
        CTHandler.get().postDelayed(_tick, delayMillis);
        selfEndedEvent().subscribe(new Runnable() {
            @Override
            public void run() {
                // This also runs when the tick itself ends the timer; the callback has run by
                // then, so there is nothing left to remove.
                CTHandler.get().removeCallbacks(_tick);
            }
        });
    }
}
