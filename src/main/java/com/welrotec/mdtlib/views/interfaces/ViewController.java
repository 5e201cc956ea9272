package com.welrotec.mdtlib.views.interfaces;

import java.io.Serializable;

/**
 * Controls one screen. Controllers travel in intents and saved instance state, so everything that
 * belongs to one activation (the context, the view, listeners) must be kept in transient fields.
 *
 * @param <C> context the controller is activated with.
 */
public interface ViewController<C> extends Serializable {
    /** Starts an activation: the controller builds its view and may use the context until deactivated. */
    void onActivate(C context);

    /** Ends the current activation; the view and the context are dropped. */
    void onDeactivate();

    /** The view of the current activation, null while inactive. */
    HaveAndroidView view();
}
