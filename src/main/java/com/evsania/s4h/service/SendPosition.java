/*
 * Sends one position report. The constructor requests a position with the given timeout, and once
 * a location is chosen, onLocation sends it through the API over HTTP, falling back to SMS when
 * allowed. The position request and the later send are each installed as this composite's slave
 * operation, so the send takes the request's place. Listeners get gotLocationEvent with the
 * freshness first, then either sentEvent with the location and way used, or failedEvent.
 */
package com.evsania.s4h.service;

import android.content.Context;

import com.annimon.stream.Optional;
import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Supplier;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.operation.CompositeOperation;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.welrotec.mdtlib.utils.SmsUtils;
import com.evsania.api.MessageFormatter;
import com.evsania.domain.Location;
import com.evsania.s4h.BuildConfig;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;

import java.util.Date;

public class SendPosition extends CompositeOperation {
    /**
     * Decides what happens when no fresh fix arrives before the timeout. The old-position rule is
     * a supplier and is only evaluated at timeout, so it can reflect state at that moment.
     * FRESH_ONLY fails, OLD_ALLOWED uses a stored fix if one exists, and EMPTY_ALLOWED also sends
     * without any location.
     */
    public static final class PositionAcceptStrategy{
        public static final PositionAcceptStrategy FRESH_ONLY = new PositionAcceptStrategy(() -> false, false);
        public static final PositionAcceptStrategy OLD_ALLOWED = new PositionAcceptStrategy(() -> true, false);
        public static final PositionAcceptStrategy EMPTY_ALLOWED = new PositionAcceptStrategy(() -> true, true);

        public PositionAcceptStrategy(Supplier<Boolean> oldPositionAllowed, boolean emptyPositionAllowed) {
            _oldPositionAllowed = oldPositionAllowed;
            _emptyPositionAllowed = emptyPositionAllowed;
        }

        public boolean oldPositionAllowed() {
            return _oldPositionAllowed.get();
        }

        public boolean emptyPositionAllowed() {
            return _emptyPositionAllowed;
        }

        private final Supplier<Boolean> _oldPositionAllowed;
        private final boolean _emptyPositionAllowed;
    }

    /**
     * The string of each constant is sent as the message type in both the HTTP request and the SMS
     * text.
     */
    public enum Type {
        Alarm("ALARM"),
        Posn("POSN"),
        Mposn("MPOS");

        Type(String typeString) {
            _typeString = typeString;
        }

        public String typeString() {
            return _typeString;
        }

        private String _typeString;
    }

    public enum Way {Http, Sms}
    public enum SmsAllowance {SmsAllowed, HttpOnly}
    public enum Freshness {Stored, New, NoLocation}

    public interface PositionSendingResult {
        Optional<Location> location();
        Way way();
    }

    /**
     * Maps a settings flag: true gives SmsAllowed, false gives HttpOnly.
     */
    public static SmsAllowance smsAllowedIf(boolean enabled) {
        return enabled
                ? SmsAllowance.SmsAllowed
                : SmsAllowance.HttpOnly;
    }

    /**
     * Every argument except activityTime and timeout is null-checked; activityTime goes unchanged
     * to both the API call and the SMS formatter.
     */
    public SendPosition(Context context, Type type, Date activityTime, int timeout, PositionAcceptStrategy acceptStrategy, SmsAllowance smsAllowance) {
        if (context == null)
            throw new NullPointerException("context is null");
        if (type == null)
            throw new NullPointerException("type is null");
        if (acceptStrategy == null)
            throw new NullPointerException("acceptStrategy is null");
        if (smsAllowance == null)
            throw new NullPointerException("smsAllowance is null");

        _context = context;
        _type = type;
        _smsAllowance = smsAllowance;
        _activityTime = activityTime;

        PositionObtainer po = PositionObtainer.instance(context);
        // Captured before the new request starts, so the timeout fallback uses the fix that
        // existed when sending began.
        Location previousLocation = po.lastLocation();
        Operation gps = po.requestPosition(
                (loc) -> {
                    // Reported as New even when loc is null; Optional.ofNullable then gives an
                    // empty location.
                    onLocation(Optional.ofNullable(loc), Freshness.New);
                },
                () -> {
                    // Timeout path. Example: with OLD_ALLOWED and a stored fix, that fix is sent
                    // as Stored; with no stored fix, emptyPositionAllowed is false, so failedEvent
                    // fires.
                    if (acceptStrategy.oldPositionAllowed() && previousLocation != null)
                        onLocation(Optional.ofNullable(previousLocation), Freshness.Stored);
                    else if (acceptStrategy.emptyPositionAllowed())
                        onLocation(Optional.empty(), Freshness.NoLocation);
                    else
                        onPositionFailed();
                },
                timeout);
        // Makes the GPS request the current slave; sendPosition later replaces it with the API
        // call.
        setSlave(gps);
    }

    private void onLocation(Optional<Location> location, Freshness freshness) {
        // Freshness is published before sending starts, so listeners see it before the result.
        _gotLocationEvent.receive(freshness);
        sendPosition(location, (l, w) -> onPositionSent(l, w));
    }

    private void sendPosition(Optional<Location> location, BiConsumer<Optional<Location>, Way> onSent) {
        SettingsManager sm = SettingsManager.instance(_context);
        ApiProxy api = ApiProxy.instance();
        setSlave(api.sendPosition(
                sm.phoneNumber().get(),
                _type.typeString(),
                location,
                _activityTime,
                () -> {
                    onSent.accept(location, Way.Http);
                },
                () -> {
                    // HTTP failure path; with HttpOnly the report ends through failedEvent and no
                    // SMS is sent.
                    if (_smsAllowance == SmsAllowance.SmsAllowed) {
                        // The SMS is sent without waiting for delivery, and the way is reported as
                        // Sms right away. Like HTTP, it carries activityTime.
                        SmsUtils.sendSms(sm.alarmSmsNumber(), MessageFormatter.format(
                                _type.typeString(),
                                _activityTime,
                                location,
                                BuildConfig.APP_TYPE));
                        onSent.accept(location, Way.Sms);
                    } else {
                        onPositionFailed();
                    }
                }
        ));
    }

    /**
     * The location passed to listeners is the same Optional that was sent, so an empty one means
     * the message carried no position.
     */
    final void onPositionSent(Optional<Location> position, Way way) {
        _sentEvent.receive(new PositionSendingResult() {
            @Override public Optional<Location> location() {
                return position;
            }

            @Override public Way way() {
                return way;
            }
        });
    }

    /**
     * Reached on timeout without an acceptable fallback, or on HTTP failure when SMS is not
     * allowed.
     */
    private void onPositionFailed() {
        _failedEvent.run();
    }

    public Subscription<Runnable> failedEvent() {
        return _failedEvent;
    }

    public Subscription<Receiver<PositionSendingResult>> sentEvent() {
        return _sentEvent;
    }

    public Subscription<Receiver<Freshness>> gotLocationEvent() {
        return _gotLocationEvent;
    }

    private Context _context;
    private Type _type;
    private final SmsAllowance _smsAllowance;
    private final Date _activityTime;
    private RunnableSubscription _failedEvent = new RunnableSubscription();
    private ReceiverSubscription<PositionSendingResult> _sentEvent = new ReceiverSubscription<>();
    private ReceiverSubscription<Freshness> _gotLocationEvent = new ReceiverSubscription<>();
}
