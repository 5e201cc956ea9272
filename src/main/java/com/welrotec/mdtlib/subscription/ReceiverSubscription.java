package com.welrotec.mdtlib.subscription;

import com.welrotec.mdtlib.functional.Receiver;

/**
 * Event with a value: a received value (null too) is passed to every subscribed receiver.
 *
 * @param <T> type of the value.
 */
public class ReceiverSubscription<T> extends ListenerList<Receiver<T>> implements Receiver<T> {
    @Override
    public void receive(final T value) {
        // Every receiver gets the same value object, in subscription order.
        notifyListeners(receiver -> receiver.receive(value));
    }
}
