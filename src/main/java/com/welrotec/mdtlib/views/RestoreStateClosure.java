package com.welrotec.mdtlib.views;

import java.io.Serializable;

/**
 * Serializable piece of code that restores the captured state onto a new view.
 *
 * @param <V> view type.
 */
public interface RestoreStateClosure<V> extends Serializable {
    /**
     * Applies the captured state to the new view; the closure itself is serialized.
     */
    void recall(V view);
}
