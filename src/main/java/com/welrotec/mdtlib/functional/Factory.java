package com.welrotec.mdtlib.functional;

/**
 * Creates a new object on every call.
 *
 * @param <T> type of the created objects.
 */
public interface Factory<T> {
    /**
     * Returns a new object each time; the caller owns what it gets.
     */
    T create();
}
