package com.welrotec.mdtlib.views.interfaces;

import java.io.Serializable;

/**
 * A view that can hand its state over to the view built for the next activation. The state is
 * kept together with the controller, so it must be serializable.
 *
 * @param <S> state type.
 */
public interface StatefulView<S extends Serializable> {
    /** Captures the state of this view; called before the view is dropped. */
    S dumpState();

    /** Applies a state captured earlier from another instance of the same view class. */
    void recallState(S state);
}
