/*
 * Turns Android call-state changes into two callbacks using the `_started` flag. The start handler
 * runs on the first OFFHOOK. The end handler runs on the next IDLE. RINGING and other states are
 * ignored.
 */
package com.evsania.s4h.service.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.evsania.debug.Logger;

class CallListener extends PhoneStateListener {

    private Runnable _onEnded;
    private Runnable _onStarted;
    /**
     * True from an OFFHOOK until the next IDLE, so repeated OFFHOOK reports don't rerun the start
     * handler. An IDLE with no OFFHOOK before it, such as one reported before any call, doesn't
     * run the end handler.
     */
    private boolean _started;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Logger.d("CallListener", "Outgoing Call finished");
                /*
                 * When Idle i.e no call or call got disconnected
                 */
                if (_started) {
                    if (_onEnded != null) {
                        _onEnded.run();
                    }
                    // Cleared after the end handler runs, so a second IDLE in a row does nothing.
                    _started = false;
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.d("CallListener", "Outgoing Call Starting");
                /*
                 * When outgoing call is going on.
                 */
                if (!_started && _onStarted != null) {
                    _onStarted.run();
                }
                // Set even when no start handler is registered, so a later IDLE still fires the
                // end handler.
                _started = true;
                break;
        }
    }

    public void onCallEnded(Runnable handler) {
        _onEnded = handler;
    }

    public void onCallStarted(Runnable handler) {
        _onStarted = handler;
    }

    /**
     * Clears only the flag and keeps both handlers, unlike reset, which also drops them.
     */
    public void restart() {
        _started = false;
    }

    public void reset() {
        _started = false;
        onCallEnded(null);
        onCallStarted(null);
    }
}
