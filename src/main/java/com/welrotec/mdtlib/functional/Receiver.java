package com.welrotec.mdtlib.functional;

/**
 * Callback that takes one value.
 *
 * @param <T> type of the received value.
 */
public interface Receiver<T> {
    /**
     * The value may be null, as ActivityLifecycle.onCreate passes a null Bundle on a first start.
     */
    void receive(T value);
}
