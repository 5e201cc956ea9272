/*
 * Alarm calls dial at once, while other calls dial only through
 * ServerRequestVerificator.verifyActionIfExpired. A new verificator is built per call. The
 * non-alarm path needs ApiProxy.init to have run, or instance throws.
 */
package com.evsania.s4h.service.verification;

import android.content.Context;

import com.welrotec.mdtlib.utils.CallUtils;

public class CallProxy {

    public static void callNumber(final Context context, final String phone, boolean isAlarm) {
        if (isAlarm) {
            CallUtils.callNumber(context, phone);
        }
        else {
            ServerRequestVerificator verificator = new ServerRequestVerificator(context, ApiProxy.instance());
            verificator.verifyActionIfExpired(() -> CallUtils.callNumber(context, phone));
        }
    }
}
