package com.welrotec.mdtlib.subscription;

import com.welrotec.mdtlib.subscription.interfaces.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener list shared by the subscriptions. Meant for one thread (the main one).
 * Listeners may subscribe and unsubscribe while being notified.
 */
abstract class ListenerList<L> implements Subscription<L> {
    /**
     * Not synchronized; every call must come from the same thread.
     */
    private final List<L> _listeners = new ArrayList<>();

    @Override
    public void subscribe(L listener) {
        // The same listener may be added twice. It is then notified twice, and each unsubscribe
        // removes one entry.
        _listeners.add(listener);
    }

    @Override
    public void unsubscribe(L listener) {
        int index = indexOf(listener);
        if (index >= 0) {
            _listeners.remove(index);
        }
    }

    /**
     * Notifies in subscription order. Works on a copy, so a listener subscribed during the
     * notification waits for the next one; a listener unsubscribed during it is skipped.
     */
    protected void notifyListeners(Notifier<L> notifier) {
        for (L listener : new ArrayList<>(_listeners)) {
            if (indexOf(listener) >= 0) {
                notifier.deliver(listener);
            }
        }
    }

    /**
     * Matches by identity, so two equal but distinct listener objects stay separate.
     */
    private int indexOf(L listener) {
        for (int i = 0; i < _listeners.size(); i++) {
            if (_listeners.get(i) == listener) {
                return i;
            }
        }
        return -1;
    }

    interface Notifier<L> {
        void deliver(L listener);
    }
}
