/*
 * Tracks the outcome of position sends reported by a SendPosition: how many succeeded, when the
 * last one did, and whether the latest attempt succeeded. Each change, including reset, fires the
 * update event.
 */
package com.evsania.s4h.service;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.domain.Location;

import java.util.Date;

public class PositionSendingStats {

    private int _positionsSent;
    private Location _lastSentPosition;
    private Date _lastPositionSentTime;
    private boolean _lastPositionSucceed;

    public void subscribeTo(SendPosition positionSender) {
        positionSender.failedEvent().subscribe(this::onPositionFailed);
        positionSender.sentEvent().subscribe((info) -> {
            // A sent event without a location is not counted.
            info.location().ifPresent(this::onPositionSent);
        });
    }

    public void onPositionSent(Location position) {
        _lastSentPosition = position;
        _lastPositionSentTime = new Date();
        _positionsSent++;
        _lastPositionSucceed = true;
        _updatedEvent.run();
    }

    /**
     * A failure keeps the count and last sent time.
     */
    public void onPositionFailed() {
        _lastPositionSucceed = false;
        _updatedEvent.run();
    }

    public Optional<Date> lastPositionSentTime() {
        // Returns a copy so callers cannot change the stored time.
        return Optional.ofNullable(_lastPositionSentTime).map(t -> new Date(t.getTime()));
    }

    public int countPositionsSent() {
        return _positionsSent;
    }

    private RunnableSubscription _updatedEvent = new RunnableSubscription();

    public boolean lastPositionSucceed() {
        return _lastPositionSucceed;
    }

    public Subscription<Runnable> updatedEvent() {
        return _updatedEvent;
    }

    /**
     * Clears all stats and notifies subscribers.
     */
    public void reset() {
        _lastSentPosition = null;
        _lastPositionSentTime = null;
        _positionsSent = 0;
        _lastPositionSucceed = false;
        _updatedEvent.run();
    }

}
