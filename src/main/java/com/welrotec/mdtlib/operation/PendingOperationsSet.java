package com.welrotec.mdtlib.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the running operations of an owner, so all can be terminated at once. An operation is
 * dropped from the set when it ends.
 */
public class PendingOperationsSet {
    private final List<Operation> _operations = new ArrayList<>();

    /**
     * Adds the operation until it ends; an operation that has already ended is not kept.
     *
     * @return the given operation.
     */
    public <T extends Operation> T register(final T operation) {
        // An ended operation never fires endedEvent again, so it would stay in the set forever. A
        // duplicate is skipped so that the operation is listed and subscribed only once.
        if (!operation.isEnded() && !contains(operation)) {
            _operations.add(operation);
            operation.endedEvent().subscribe(new Runnable() {
                @Override
                public void run() {
                    remove(operation);
                }
            });
        }
        return operation;
    }

    /**
     * Terminates every registered operation, in registration order.
     */
    public void terminateAll() {
        // Works on a copy because each terminate() fires endedEvent, and that removes the
        // operation from _operations during the loop.
        for (Operation operation : new ArrayList<>(_operations)) {
            operation.terminate();
        }
    }

    public boolean isEmpty() {
        return _operations.isEmpty();
    }

    private boolean contains(Operation operation) {
        for (Operation registered : _operations) {
            if (registered == operation) {
                return true;
            }
        }
        return false;
    }

    private void remove(Operation operation) {
        for (int i = 0; i < _operations.size(); i++) {
            if (_operations.get(i) == operation) {
                _operations.remove(i);
                return;
            }
        }
    }
}
