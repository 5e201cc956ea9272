/*
 * Dials a number through a Caller and redials until the call log shows that the latest outgoing
 * call to it lasted over zero seconds. It then unregisters and runs the success runnable. The
 * constructor registers a CallListener with TelephonyManager before dialing. Each IDLE after an
 * OFFHOOK calls finishOrRedial, which asks LastCallStateRetriver to check the log asynchronously.
 * A failed result goes to makeCall, which dials again. cancel sets a flag that is checked when the
 * lookup returns.
 */
package com.evsania.s4h.service.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welrotec.mdtlib.functional.Cancellable;

public final class RedialCaller implements Cancellable {

    private final String _number;
    private final Context _context;
    private final CallListener _callListener;
    private final Caller _caller;
    private final Runnable _callSucceedListener;
    private boolean _isCanceled;

    public RedialCaller(final Context context,
                        Runnable callSucceedListener,
                        final Caller caller,
                        final String number,
                        Runnable onFirstCallStarted) {
        _context = context;
        _callSucceedListener = callSucceedListener;
        _caller = caller;
        _number = number;

        // The listener is registered before makeCall, so the OFFHOOK of the first dial is not
        // missed.
        _callListener = initAndGetCallListener(onFirstCallStarted);
        makeCall();
    }

    private CallListener initAndGetCallListener(Runnable onFirstCallStarted) {
        final CallListener listener = new CallListener();

        getTelephonyManager().listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // This handler stays set across redials, and started is false again after each IDLE. It
        // therefore runs on the OFFHOOK of every attempt, not just the first.
        listener.onCallStarted(onFirstCallStarted);
        listener.onCallEnded(() -> finishOrRedial());

        return listener;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager)
                _context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void deregisterCallListener() {
        _callListener.reset();
        getTelephonyManager().listen(_callListener, PhoneStateListener.LISTEN_NONE);
    }

    private void makeCall() {
        // Clears the started flag so the next OFFHOOK counts as a new call.
        _callListener.restart();
        _caller.startCall(_number);
    }

    @Override
    public void cancel() {
        // This stops the next decision in finishOrRedial and unregisters the listener. A call
        // already placed is not ended.
        _isCanceled = true;
        // Also clears the listener's handlers, so a later IDLE triggers nothing.
        deregisterCallListener();
    }

    final void finishOrRedial() {
        // The result comes back on the main thread after the lookup. Checking `_isCanceled` there
        // stops a redial even if cancel happened between hang-up and result.
        new LastCallStateRetriver(_context, _number, isSuccess -> {
            if (!_isCanceled) {
                if (isSuccess) {
                    deregisterCallListener();
                    _callSucceedListener.run();
                } else {
                    makeCall();
                }
            }
        });
    }

    public interface Caller {
        void startCall(String number);
    }
}
