/*
 * Runs one alarm event according to its AlarmType: call only, send the position only, or send the
 * position and then call. The constructor chooses the path. configurePositionSending connects
 * SendPosition's events to the caller's receivers and to onMessageSent. onMessageSent either
 * places the call or, for message-only alarms, starts a 4000 ms timer towards endCycle. makeCall
 * builds a RedialCaller whose cancel is subscribed to endedEvent, and onCallEnded removes that
 * subscription before reporting the end. Each stage (position sending, delay timers, loudspeaker
 * timer) is handed to setSlave in turn.
 */
package com.evsania.s4h.service;

import android.content.Context;
import android.media.AudioManager;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.operation.CompositeOperation;
import com.welrotec.mdtlib.operation.TimerOperation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.telephony.RedialCaller;
import com.evsania.s4h.service.verification.CallProxy;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Cycle of alarm event
 */
public class AlarmCycle extends CompositeOperation {
    /**
     * Passed to SendPosition as the number of seconds to wait for a GPS fix.
     */
    private static final int GPS_TIMEOUT_SECONDS = 20;
    /**
     * 3 seconds, i.e. 3000 ms, between a position sent by SMS and the start of the call.
     */
    private static final long AFTER_SMS_CALL_DELAY = TimeUnit.SECONDS.toMillis(3);

    private final Date _startTime;
    /**
     * Kept so that onCallEnded can unsubscribe the very same Runnable instance that makeCall
     * subscribed; a fresh method reference need not be equal to it.
     */
    private Runnable _redialCancelSubscription;
    private Runnable _callStarted;
    private Runnable _callEnded;
    private Context _context;
    private EvsaniaService.AlarmType _alarmType;


    public AlarmCycle(Context context,
                      Receiver<SendPosition.Freshness> positionFreshnessReceiver,
                      Receiver<SendPosition.PositionSendingResult> sendingReceiver,
                      Date startTime, Runnable noPositionEvent, Runnable callStarted,
                      Runnable callEnded, EvsaniaService.AlarmType alarmType) {
        _startTime = startTime;
        _callStarted = callStarted;
        _callEnded = callEnded;
        // Stores the application context rather than whatever context was passed, since the cycle
        // outlives the constructor call and is used for settings, audio and calls.
        _context = context.getApplicationContext();
        if (alarmType == null) {
            throw new IllegalArgumentException("type should be setted");
        } else {
            _alarmType = alarmType;
        }

        // OnlyMessage never calls and sends over HTTP only; MessageAndCall allows SMS only when
        // the SMS fallback setting is on; any other type sets nothing up.
        switch (alarmType) {
            case OnlyCall:
                makeCall();
                break;
            case OnlyMessage:
                configurePositionSending(false, SendPosition.SmsAllowance.HttpOnly,
                        positionFreshnessReceiver, sendingReceiver, noPositionEvent);
                break;
            case MessageAndCall:
                configurePositionSending(true, SendPosition.smsAllowedIf(SettingsManager.instance(context).isSmsFallbackEnabled()),
                        positionFreshnessReceiver, sendingReceiver, noPositionEvent);
                break;
            default:
                break;
        }
    }

    public EvsaniaService.AlarmType getType() {
        return _alarmType;
    }

    private void configurePositionSending(boolean callAfterPosition, SendPosition.SmsAllowance smsIfGpsOldAllowed,
                                          Receiver<SendPosition.Freshness> positionFreshnessReceiver,
                                          Receiver<SendPosition.PositionSendingResult> sendingReceiver,
                                          Runnable noPositionEvent) {
        // When a call follows, an old position is acceptable so the call is not held up; a
        // message-only alarm accepts an empty position instead.
        SendPosition.PositionAcceptStrategy locationAllowed = callAfterPosition
                ? SendPosition.PositionAcceptStrategy.OLD_ALLOWED
                : SendPosition.PositionAcceptStrategy.EMPTY_ALLOWED;

        SendPosition sp = new SendPosition(_context, SendPosition.Type.Alarm, _startTime,
                GPS_TIMEOUT_SECONDS, locationAllowed, smsIfGpsOldAllowed);
        sp.gotLocationEvent().subscribe(positionFreshnessReceiver);
        if (callAfterPosition) {
            // With a call planned, a failed position send still leads to the call, so a missing
            // fix never suppresses it.
            sp.failedEvent().subscribe(this::makeCall);
        }
        sp.failedEvent().subscribe(noPositionEvent);
        sp.sentEvent().subscribe(sendingReceiver);
        sp.sentEvent().subscribe(l -> onMessageSent(l.way(), callAfterPosition));

        setSlave(sp);
    }

    private void onMessageSent(SendPosition.Way way, boolean callAfterPosition) {
        if (callAfterPosition) {
            // HTTP delivery calls at once; SMS delivery waits AFTER_SMS_CALL_DELAY first; any
            // other way places no call.
            if(way.equals(SendPosition.Way.Http)) {
                makeCall();
            } else if (way.equals(SendPosition.Way.Sms)) {
                postMakeCallAfterSms();
            }
        } else {
            // Message-only alarms end 4000 ms after the position is sent.
            setSlave(new TimerOperation(4000, this::endCycle));
        }
    }

    private void postMakeCallAfterSms() {
        setSlave(new TimerOperation(AFTER_SMS_CALL_DELAY, this::makeCall));
    }

    void makeCall() {
        _callStarted.run();
        String alarmNumber = getAlarmNumber();
        // Clears the current slave before the RedialCaller starts.
        setSlave(null);
        RedialCaller redialCaller = new RedialCaller(_context,
                this::onCallEnded,
                n -> CallProxy.callNumber(_context, n, true),
                alarmNumber,
                this::handleLoudspeaker);
        // Ending the cycle during dialling cancels the redial.
        _redialCancelSubscription = redialCaller::cancel;
        endedEvent().subscribe(_redialCancelSubscription);
    }

    void onCallEnded() {
        // Skips everything once the cycle has ended, so the end callback and the closing timer are
        // not triggered after that.
        if(!isEnded()) {
            endedEvent().unsubscribe(_redialCancelSubscription);
            _callEnded.run();
            setSlave(new TimerOperation(4000, this::endCycle));
        }
    }

    void handleLoudspeaker() {
        SettingsManager sm = SettingsManager.instance(_context);
        if(sm.loudspeakerEnabled()) {
            startLoudspeakerWait();
        }
    }

    private void startLoudspeakerWait() {
        SettingsManager sm = SettingsManager.instance(_context);
        int delaySeconds = sm.loudspeakerDelay();
        // A delay of 0 or less switches the speaker on at once; a delay of 5 gives a 5000 ms
        // timer, after which the slave is cleared.
        if(delaySeconds <= 0) {
            enableLoudspeaker();
        }
        else {
            setSlave(new TimerOperation(delaySeconds * 1000,
                    () -> {
                        enableLoudspeaker();
                        setSlave(null);
                    }));
        }
    }

    private void enableLoudspeaker() {
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            // The audio mode is set to in-call before the speakerphone is switched on.
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        audioManager.setSpeakerphoneOn(true);
    }

    private String getAlarmNumber() {
        return SettingsManager.instance(_context).alarmCallNumber();
    }

    void endCycle() {
    }
}
