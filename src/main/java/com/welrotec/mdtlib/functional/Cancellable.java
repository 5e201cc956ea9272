package com.welrotec.mdtlib.functional;

/**
 * Handle of a started request or activity that can be stopped before it completes.
 */
public interface Cancellable {
    /**
     * Stops the request; after this call it delivers no more results.
     */
    void cancel();
}
