package com.evsania.s4h.service;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsania.s4h.dispatch.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Listenes for a specific klick of hotkey
 */
public class AlarmHotkeyDetector {
    private static final long ONE_CLICK_INTERVAL = 1250;
    private ScreenSwitchReceiver _switchReceiver;
    private Context _context;
    private List<Long> _clickTimes = new ArrayList<>();
    private Runnable _action;

    /**
     * Constructor.
     * @param context Context of application
     * @param action Action to be called when alarm hotkey pressed
     */
    public AlarmHotkeyDetector(Context context, Runnable action) {
        _context = context.getApplicationContext();
        _switchReceiver = new ScreenSwitchReceiver(context, new Runnable() {
            public void run() {
                Log.d("EvsaNia", System.currentTimeMillis() + "ms, hotkeyPressDetected");
                handleStateChange();
            }
        });
        _action = action;
    }

    public void cleanup() {
        _switchReceiver.cleanup();
    }

    private void handleStateChange() {
        //presses are ignored while a call is active
        if(!isPhoneCallActive()) {
            SettingsManager sm = SettingsManager.instance(_context);
            if(sm.hotkeyEnabled()) {
                int pressesRequired = sm.hotkeyPresses().get();
                long currentTime = System.currentTimeMillis();
                _clickTimes.add(currentTime);
                //forget old clicks
                while (_clickTimes.size() > pressesRequired) {
                    _clickTimes.remove(0);
                }
                if (_clickTimes.size() >= pressesRequired) {
                    Long mostFarAgoClickTime = _clickTimes.get(0);
                    long interval = ONE_CLICK_INTERVAL * pressesRequired;
                    // The action fires when all required clicks fall within 1250 ms per click; for
                    // 3 presses that is under 3750 ms from first to last.
                    if (currentTime - mostFarAgoClickTime < interval) {
                        // The clicks that fired are forgotten, so the next alarm needs a full set.
                        _clickTimes.clear();
                        fireAction();
                    }
                }
            }
        }
    }

    /**
     * Any state other than idle, ringing included, counts as an active call.
     */
    private boolean isPhoneCallActive() {
        TelephonyManager telephony = (TelephonyManager)
                _context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    private void fireAction() {
        _action.run();
    }
}
