package com.welrotec.mdtlib.operation;

import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;

/**
 * Operation that ends only when terminate() is called, by its owner or by a subclass.
 */
public class SimpleOperation implements Operation {
    private final RunnableSubscription _selfEndedEvent = new RunnableSubscription();
    private final RunnableSubscription _endedEvent = new RunnableSubscription();
    /**
     * Only ever changes from false to true.
     */
    private boolean _ended;

    /**
     * Marks the operation ended first, so listeners already see isEnded() true, then fires
     * selfEndedEvent and after it endedEvent.
     */
    @Override
    public void terminate() {
        if (_ended) {
            return;
        }
        // Set before the events fire, so a listener that calls terminate() again returns at once
        // and the events never fire twice.
        _ended = true;
        _selfEndedEvent.run();
        _endedEvent.run();
    }

    @Override
    public Subscription<Runnable> endedEvent() {
        return _endedEvent;
    }

    @Override
    public boolean isEnded() {
        return _ended;
    }

    /**
     * Fired when the operation ends, before endedEvent: the operation's own cleanup runs before
     * outside listeners hear of the end.
     */
    protected Subscription<Runnable> selfEndedEvent() {
        return _selfEndedEvent;
    }
}
