/*
 * Repeats a cycle of position work followed by an alarm-driven wait until the operation is ended.
 * performStep either runs an HTTP-only SendPosition while holding wake and Wi-Fi locks, or, when
 * settings say not sending, just asks PositionObtainer for a fix. When either one ends, it calls
 * performWait. performWait sets a one-shot wakeup alarm interval milliseconds ahead, and its
 * broadcast reaches the receiver, which calls performStep again. Each step or wait is installed as
 * the slave, and ending this operation unregisters the receiver.
 */
package com.evsania.s4h.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.welrotec.mdtlib.operation.CompositeOperation;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.operation.SimpleOperation;
import com.evsania.s4h.dispatch.PositionSenderSettings;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.utils.AndroidVersionsUtils;
import com.evsania.s4h.utils.DozeUtils;

public class PeriodicPositionSender extends CompositeOperation {
    private static final int TIMER_REQUEST_CODE = 1;
    /**
     * Action of the alarm broadcast; the constructor registers the receiver for it and performWait
     * builds the PendingIntent with it.
     */
    private static final String TIME_ALARM = "com.evsania.s4h.service.TIME_ALARM";

    private long _interval;
    private PositionSenderSettings _settings;
    private Context _context;
    private BroadcastReceiver _alarmTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performStep();
            // When the broadcast is delivered as ordered, this stops it reaching lower-priority
            // receivers.
            this.abortBroadcast();
        }
    };

    private PositionSendingStats _sendingStats;

    public PeriodicPositionSender(Context context, PositionSendingStats sendingStats, int minutesInterval, boolean send) {
        _settings = SettingsManager.instance(context).positionSenderSettings();
        _sendingStats = sendingStats;
        _context = context;
        // Minutes to milliseconds, widened to long by the 1000L factor: 5 minutes gives 300 and
        // then 300000.
        _interval = minutesInterval * 60 * 1000L;

        IntentFilter filter = new IntentFilter();
        filter.addAction(TIME_ALARM);
        _context.registerReceiver(_alarmTimerReceiver, filter);

        // Unregistering on end pairs with the registration above; the first step runs immediately
        // rather than after one interval.
        selfEndedEvent().subscribe(() -> _context.unregisterReceiver(_alarmTimerReceiver));
        performStep();
    }

    /**
     * Only clears the saved flag, so constructSaved returns null afterwards; no running instance
     * is touched here.
     */
    public static void disable(Context context) {
        SettingsManager.instance(context).positionSenderSettings().setEnabled(false);
    }

    public static PeriodicPositionSender constructSaved(Context context, PositionSendingStats sendingStats) {
        PositionSenderSettings settings = SettingsManager.instance(context).positionSenderSettings();
        if (!settings.enabled())
            return null;
        // Sending mode uses the tracking interval and position-only mode uses the GPS interval.
        if (settings.isSending())
            return new PeriodicPositionSender(context, sendingStats, settings.trackingMinutesInterval().value(), settings.isSending());
        else
            return new PeriodicPositionSender(context, sendingStats, settings.gpsMinutesInterval(), settings.isSending());
    }

    public boolean isSending() {
        return _settings.isSending();
    }

    public int minutesInterval() {
        // Converts back to minutes: 300000 ms gives 5.
        return (int)_interval / 60000;
    }

    public void performStep() {
        if (isEnded())
            return;
        Log.i("PeriodicPositionSender", "Performing step.");

        // The mode is read from settings on every step, so a change takes effect at the next step.
        if (_settings.isSending()) {
            Log.i("PeriodicPositionSender", "Starting SP.");
            SendPosition sp = new SendPosition(_context, SendPosition.Type.Posn, null, EvsaniaService.Gps_PosnTimeout,
                new SendPosition.PositionAcceptStrategy(() -> DozeUtils.isDozing(_context), false), SendPosition.SmsAllowance.HttpOnly);
            _sendingStats.subscribeTo(sp);
            // The wait is scheduled only when the send ends, so cycles never overlap and each
            // interval counts from the end of the previous step.
            sp.endedEvent().subscribe(this::performWait);

            stayAwakeWhile(sp);
            setSlave(sp);
        } else {
            Log.i("PeriodicPositionSender", "Requesting position.");

            PositionObtainer po = PositionObtainer.instance(_context);
            // Allows up to 600 seconds for a fix in position-only mode.
            Operation gps = po.requestPosition(600);
            gps.endedEvent().subscribe(this::performWait);
            setSlave(gps);
        }
    }

    private void stayAwakeWhile(Operation op) {
        PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evsania periodic wake lock");

        WifiManager wm = (WifiManager) this._context.getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Evsania wifi lock");

        // Both releases are subscribed before acquiring, so the locks are released when the
        // operation ends.
        op.endedEvent().subscribe(() -> {
            wifiLock.release();
            wakeLock.release();
        });

        wakeLock.acquire();
        wifiLock.acquire();
    }

    public void performWait() {
        if (isEnded())
            return;
        Log.i("PeriodicPositionSender", "Performing wait.");

        // The same request code and action are reused for every wait; FLAG_ONE_SHOT makes each
        // PendingIntent usable once.
        final PendingIntent operation = PendingIntent.getBroadcast(
            _context, TIMER_REQUEST_CODE, new Intent(TIME_ALARM), PendingIntent.FLAG_ONE_SHOT);

        final AlarmManager amgr = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        SimpleOperation op = new SimpleOperation();
        // Ending the wait slave, including when this operation ends, cancels the pending alarm, so
        // no further step fires.
        op.endedEvent().subscribe(() -> amgr.cancel(operation));

        // Elapsed-realtime time keeps counting while the device sleeps, and the wakeup type wakes
        // the device when the alarm is due.
        setAlarm(amgr, AlarmManager.ELAPSED_REALTIME_WAKEUP, _interval + SystemClock.elapsedRealtime(), operation);

        setSlave(op);
    }

    private void setAlarm(AlarmManager alarmManager, int type, long triggeredAt, PendingIntent operation){
        // From Marshmallow on, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
        // versions use set.
        if (AndroidVersionsUtils.isPreMarshmallow()) {
            alarmManager.set(type, triggeredAt, operation);
        } else {
            alarmManager.setExactAndAllowWhileIdle(type, triggeredAt, operation);
        }
    }

}
