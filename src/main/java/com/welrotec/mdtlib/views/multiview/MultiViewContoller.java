package com.welrotec.mdtlib.views.multiview;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.ViewController;

/**
 * Controller that shows one child controller at a time inside its own view. The child named by
 * currentViewController() is activated with slaveContext() while this controller is active; call
 * onCurrentChanged() after changing it.
 *
 * @param <C> context type of this controller.
 * @param <S> context type handed to the children.
 * @param <V> view type.
 */
public abstract class MultiViewContoller<C, S, V extends MultiViewAppView> extends BasicViewController<C, V> {
    /** The child activated last; it belongs to one activation. */
    private transient ViewController<? super S> _activeChild;

    /** Child to show now, or null for none. */
    protected abstract ViewController<? super S> currentViewController();

    /** Context for activating a child. */
    protected abstract S slaveContext();

    /**
     * super first: it builds the view, and onCurrentChanged does nothing while view() is null.
     */
    @Override
    public void onActivate(C context) {
        super.onActivate(context);
        onCurrentChanged();
    }

    @Override
    public void onDeactivate() {
        // Children go first, the reverse of the activation order.
        deactivateChild();
        super.onDeactivate();
    }

    /**
     * Deactivates the child activated last, activates the current one and shows its view. While
     * this controller is inactive nothing happens: the current child is shown on activation.
     */
    protected void onCurrentChanged() {
        // A null view means this controller is inactive; the child is shown later, from
        // onActivate.
        if (view() == null) {
            return;
        }
        // The old child goes before the new one starts, so two children are never active at once;
        // an unchanged child is deactivated and then activated again.
        deactivateChild();
        final ViewController<? super S> current = currentViewController();
        if (current == null) {
            view().switcher().switchTo(null);
        } else {
            // Activated before its view is read, because a controller's view is null while
            // inactive.
            current.onActivate(slaveContext());
            // Recorded only after onActivate returns, so a child whose activation threw is never
            // deactivated.
            _activeChild = current;
            view().switcher().switchTo(current.view().view());
        }
    }

    private void deactivateChild() {
        if (_activeChild != null) {
            final ViewController<? super S> child = _activeChild;
            // Cleared before onDeactivate, so a nested onCurrentChanged from the child cannot
            // deactivate it a second time.
            _activeChild = null;
            child.onDeactivate();
        }
    }
}
