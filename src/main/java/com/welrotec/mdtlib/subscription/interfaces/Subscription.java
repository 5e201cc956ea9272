package com.welrotec.mdtlib.subscription.interfaces;

/**
 * Event to which listeners can be subscribed.
 *
 * @param <L> listener type.
 */
public interface Subscription<L> {
    /**
     * Adds the listener; it is notified after the listeners subscribed before it.
     */
    void subscribe(L listener);

    /**
     * Removes the listener; it is found by identity, not by equals.
     */
    void unsubscribe(L listener);
}
