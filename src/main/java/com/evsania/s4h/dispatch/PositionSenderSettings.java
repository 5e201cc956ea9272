/*
 * Stores the position sender's flags and tracking interval persistently and announces changes
 * through one RunnableSubscription. The sending flag and the interval setter run that event after
 * writing, so subscribers of onPositionSenderSettingsChanged see the stored value; the enabled
 * flag is written without notice. Interval changes made through trackingMinutesInterval() are
 * limited to the allowed set before storing.
 */
package com.evsania.s4h.dispatch;

import android.content.Context;

import com.welrotec.mdtlib.persistence.PersistentBoolean;
import com.welrotec.mdtlib.persistence.PersistentInt;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.s4h.configuration.ValueLimitedBySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PositionSenderSettings {
    /**
     * The default of 30 is itself a member of the allowed set.
     */
    private static final int DEFAULT_SENDNIG_INTERVAL = 30;

    private static final boolean DEFAULT_SENDING_ENABLED = false;

    private static final boolean DEFAULT_POSITION_REQUESTING_ENABLED = true;

    /**
     * Neighbouring members differ by 15, so each integer has exactly one nearest member: 40 gives
     * distances 25, 10, 5, 20 and maps to 45, while anything below 15 maps to 15 and above 60 to
     * 60.
     */
    private static final Set<Integer> TRACKING_SET
            = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(15, 30, 45, 60)));

    private PersistentBoolean _isSending;
    private PersistentBoolean _enabled;
    PersistentInt _storedTackingMinutesInterval;

    private ValueLimitedBySet<Integer, Integer> _trackingMinutesInterval;

    private RunnableSubscription _positionSenderSettingsEvent = new RunnableSubscription();

    PositionSenderSettings(Context context){
        context = context.getApplicationContext();
        _isSending = new PersistentBoolean(
                context, "PeriodicPositionSender.isSending", DEFAULT_SENDING_ENABLED);

        _enabled = new PersistentBoolean(
                context, "PeriodicPositionSender.enabled", DEFAULT_POSITION_REQUESTING_ENABLED);

        _storedTackingMinutesInterval = new PersistentInt(
                context, "PeriodicPositionSender.trackingMinutesInterval", DEFAULT_SENDNIG_INTERVAL);

        // Values outside the set are mapped to the nearest allowed interval
        _trackingMinutesInterval = new ValueLimitedBySet<>(
                this::setTrackingMinutesInterval,
                _storedTackingMinutesInterval::get, TRACKING_SET,
                (value, element) -> Math.abs(value - element),
                (distance1, distance2) -> distance1.compareTo(distance2)
        );
    }

    public boolean isSending() {
        return _isSending.get();
    }

    /**
     * Writes first and then runs the event, so listeners reading isSending() get the new value.
     */
    public void setSend(boolean value) {
        _isSending.set(value);
        _positionSenderSettingsEvent.run();
    }

    public boolean enabled() {
        return _enabled.get();
    }

    public void setEnabled(boolean value) {
        _enabled.set(value);
    }

    public ValueLimitedBySet<Integer, Integer> trackingMinutesInterval() {
        return _trackingMinutesInterval;
    }

    /**
     * Fixed at 30 minutes; it does not read the stored tracking interval.
     */
    public int gpsMinutesInterval() {
        return 30;
    }

    /**
     * Serves as the ValueLimitedBySet setter; called directly, it stores the value as given and
     * still fires the change event.
     */
    final void setTrackingMinutesInterval(int value){
        _storedTackingMinutesInterval.set(value);
        _positionSenderSettingsEvent.run();
    }

    public Subscription<Runnable> onPositionSenderSettingsChanged(){
        return _positionSenderSettingsEvent;
    }
}
