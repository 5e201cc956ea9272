/*
 * Immutable snapshot of position-sending status. It records whether a manual send is running, when
 * a position was last sent if ever, how many positions were sent, and whether the last send
 * succeeded.
 */
package com.evsania.domain;

import com.annimon.stream.Optional;

import java.util.Date;

public final class PositionSending {

    public PositionSending(boolean isManualSendInProgress, Optional<Date> lastPositionSent,
                           int positionsSent, boolean lastSendSucceed) {
        _isManualSendInProgress = isManualSendInProgress;

        // The Optional itself must be non-null, because "never sent" is expressed by an empty
        // Optional, not by null.
        if (lastPositionSent == null)
            throw new NullPointerException("last position sent can't be null");
        // Dates are copied here and on every read, so the snapshot stays unchanged even if a
        // caller mutates a Date it passed in or got back.
        _lastPositionSent = lastPositionSent.map(time -> new Date(time.getTime()));

        _positionsSent = positionsSent;
        _lastSendSucceed = lastSendSucceed;
    }

    private final boolean _isManualSendInProgress;
    private final Optional<Date> _lastPositionSent;
    private final int _positionsSent;
    private final boolean _lastSendSucceed;

    public boolean isManualSendInProgress() {
        return _isManualSendInProgress;
    }

    public Optional<Date> lastPositionSent() {
        return _lastPositionSent.map(time -> new Date(time.getTime()));
    }

    public int positionsSent() {
        return _positionsSent;
    }

    public boolean lastSendSucceed() {
        return _lastSendSucceed;
    }

    @Override
    public String toString() {
        return "PositionSending{" +
                "_isManualSendInProgress = " + _isManualSendInProgress +
                ", _lastPositionSent = " + _lastPositionSent +
                ", _positionsSent = " + _positionsSent +
                ", _lastSendSucceed = " + _lastSendSucceed +
                '}';
    }
}
