package com.welrotec.mdtlib.views;

import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidView;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.welrotec.mdtlib.views.interfaces.ViewController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screen controllers. An activation stores the context and spawns a fresh view; the
 * deactivation ends everything registered for that activation and keeps only the view's state
 * (when the view is a {@link StatefulView}), which is recalled onto the next view.
 *
 * @param <C> context type.
 * @param <V> view type.
 */
public abstract class BasicViewController<C, V extends HaveAndroidView> implements ViewController<C> {
    /**
     * Transient, like the per-activation lists: only _viewState is serialized with the controller.
     */
    private transient C _context;
    private transient V _view;
    /** Operations to terminate on deactivation; built per activation. */
    private transient List<Operation> _operations;
    /** Undo actions for the subscriptions made while active; built per activation. */
    private transient List<Runnable> _unsubscribers;
    /** State dumped from the last view; survives with the controller between activations. */
    private Serializable _viewState;

    /** Builds the view for a new activation; context() is already set. */
    protected abstract V spawnView();

    /** Context of the current activation, null while inactive. */
    protected C context() {
        return _context;
    }

    /** View of the current activation, null while inactive. */
    @Override
    public V view() {
        return _view;
    }

    @Override
    public void onActivate(C context) {
        // _view marks the active state. A second activation would replace the first one's lists
        // without ending its operations or subscriptions.
        if (_view != null) {
            throw new IllegalStateException("View controller is already active.");
        }
        _operations = new ArrayList<>();
        _unsubscribers = new ArrayList<>();
        _context = context;
        // The lists and context are set first, so spawnView can use context() and register
        // operations and subscriptions for this activation.
        _view = spawnView();
        // Runs after spawnView, onto the fresh view, and only if a state was dumped earlier.
        recallViewState();
    }

    @Override
    public void onDeactivate() {
        // Null when the controller was never activated. A repeated deactivation passes both blocks
        // and keeps the stored state, because _view is null by then.
        if (_operations != null) {
            // Copies, because terminating may lead to more registrations or unsubscriptions.
            for (Operation operation : new ArrayList<>(_operations)) {
                operation.terminate();
            }
            _operations = null;
        }
        if (_unsubscribers != null) {
            for (Runnable unsubscriber : new ArrayList<>(_unsubscribers)) {
                unsubscriber.run();
            }
            _unsubscribers = null;
        }
        // Runs after operations have ended and subscriptions are undone, and while _view is still
        // set.
        dumpViewState();
        _view = null;
        _context = null;
    }

    /**
     * Terminates the operation on the next deactivation.
     *
     * @return the operation passed in.
     */
    protected <T extends Operation> T terminateOnDeactivate(T operation) {
        if (_operations == null) {
            // Not active: nothing would ever end it.
            operation.terminate();
        } else {
            _operations.add(operation);
        }
        return operation;
    }

    /**
     * Subscribes the listener now and unsubscribes it on the next deactivation. While inactive
     * nothing is subscribed, as nothing would ever unsubscribe it.
     */
    protected <T> void keepSubscribedWhileActive(final Subscription<T> subscription, final T listener) {
        if (_unsubscribers == null) {
            return;
        }
        subscription.subscribe(listener);
        // Unsubscribes the same listener object, because unsubscription matches by identity.
        _unsubscribers.add(() -> subscription.unsubscribe(listener));
    }

    @SuppressWarnings("unchecked")
    private void recallViewState() {
        // Unchecked cast: the view must accept the state type that its own dumpState returns.
        if (_viewState != null && _view instanceof StatefulView) {
            ((StatefulView<Serializable>) _view).recallState(_viewState);
        }
    }

    private void dumpViewState() {
        if (_view instanceof StatefulView) {
            // Replaces the stored state even with null, so a view that dumps null drops the
            // earlier state.
            _viewState = ((StatefulView<?>) _view).dumpState();
        }
    }
}
