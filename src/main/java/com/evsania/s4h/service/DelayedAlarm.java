/*
 * Sends a timer start or cancel message carrying the device's last known position through the HTTP
 * API, with an SMS fallback. enable first asks the shared PositionObtainer for a fresh fix. Once
 * that request ends, it sends Start stamped with the time enable was called. disable sends Cancel
 * at once, stamped with the current time. Both paths show an error toast instead when no last
 * location exists, and each send credits PositionSendingStats with the location once either
 * callback runs.
 */
package com.evsania.s4h.service;

import android.content.Context;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.operation.CompositeOperation;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.welrotec.mdtlib.utils.SmsUtils;
import com.welrotec.mdtlib.utils.ToastUtils;
import com.evsania.api.MessageFormatter;
import com.evsania.domain.Location;
import com.evsania.s4h.BuildConfig;
import com.evsania.s4h.R;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;

import java.util.Date;

public class DelayedAlarm extends CompositeOperation implements EvsaniaServiceInterface.DelayedAlarm {
    /**
     * Seconds given to PositionObtainer to refresh the fix before Start is sent.
     */
    private static final int TIMEOUT_SECONDS = 15;
    private Context _context;
    private RunnableSubscription _sendingMessageEvent = new RunnableSubscription();
    private PositionSendingStats _sendingStats;

    public DelayedAlarm(Context context, PositionSendingStats sendingStats) {
        _sendingStats = sendingStats;
        _context = context.getApplicationContext();
    }

    @Override
    public boolean isPossible() {
        return PositionObtainer.instance(_context).lastLocation() != null;
    }

    @Override
    public void enable() {
        // Captured before the position request, so Start reports when enable was called rather
        // than when the fix arrived, which can be up to 15 seconds later.
        final Date startedTime = new Date();
        PositionObtainer.instance(_context).requestPosition(TIMEOUT_SECONDS).endedEvent().subscribe(new Runnable() {
            @Override
            public void run() {
                // Checked only after the request ends, so a failed or timed-out request still
                // sends if an older location is cached.
                if (isPossible()) {
                    sendMessage(MessageType.Start, startedTime);
                } else {
                    showError();
                }
            }
        });
    }

    @Override
    public void disable() {
        if (isPossible()) {
            sendMessage(MessageType.Cancel, new Date());
        } else {
            showError();
        }
    }

    /**
     * Runs synchronously inside sendMessage, after the sending toast and before the API call, once
     * for each Start or Cancel that is sent.
     */
    public Subscription<Runnable> sendingMessageEvent() {
        return _sendingMessageEvent;
    }

    private void showError() {
        ToastUtils.showShortText(_context, _context.getString(R.string.delayed_alarm_error_message));
    }

    private void showStartSending(MessageType messageType) {
        ToastUtils.showShortText(_context, _context.getString(messageType.sendingMessage()));
    }

    private void showSent(MessageType messageType) {
        ToastUtils.showShortText(_context, _context.getString(messageType.sentMessage()));
    }

    private void sendMessage(MessageType messageType, Date startedTime) {
        showStartSending(messageType);

        SettingsManager sm = SettingsManager.instance(_context);
        ApiProxy api = ApiProxy.instance();
        // Read once and captured by both callbacks, so the HTTP and SMS paths report the same
        // location; if it is empty, the stats are not updated.
        Optional<Location> locationToSend = Optional.ofNullable(PositionObtainer.instance(_context).lastLocation());

        _sendingMessageEvent.run();

        // The running send becomes this operation's slave, so ending the DelayedAlarm also ends
        // the request. Both callbacks clear the slave and show the "sent" toast. The second one
        // falls back to an SMS carrying the same message code and the same startedTime.
        setSlave(api.sendPosition(sm.phoneNumber().get(), messageType.code(), locationToSend, startedTime,
                () -> {
                    setSlave(null);
                    showSent(messageType);
                    locationToSend.ifPresent(_sendingStats::onPositionSent);
                }, () -> {
                    SmsUtils.sendSms(sm.alarmSmsNumber(), MessageFormatter.format(messageType.code(), startedTime, locationToSend, BuildConfig.APP_TYPE));
                    showSent(messageType);
                    setSlave(null);
                    locationToSend.ifPresent(_sendingStats::onPositionSent);
                }));
    }

    /**
     * Each value pairs the code sent to the API or in the SMS with string resources for the
     * in-progress toast and the done toast.
     */
    enum MessageType {
        Start("TimerStart", R.string.delayed_alarm_sending, R.string.delayed_alarm_sent),
        Cancel("TimerCancel", R.string.delayed_alarm_cancelling, R.string.delayed_alarm_cancelled);

        private String _code;
        private int _sendingMessage;
        private int _sentMessage;

        MessageType(String code, int sendingMessage, int sentMessage) {
            this._code = code;
            this._sendingMessage = sendingMessage;
            this._sentMessage = sentMessage;
        }

        public String code() {
            return _code;
        }

        public int sendingMessage() {
            return _sendingMessage;
        }

        public int sentMessage() {
            return _sentMessage;
        }
    }
}
