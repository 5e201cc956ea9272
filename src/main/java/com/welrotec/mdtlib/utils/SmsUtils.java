package com.welrotec.mdtlib.utils;

import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Helpers for text messages.
 */
public class SmsUtils {
    /**
     * Sends the text to the number without waiting for delivery; a long text goes in several
     * parts. A failure to hand it to the system (no permission, no telephony) is logged, not thrown.
     */
    public static void sendSms(String number, String text) {
        try {
            SmsManager manager = SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(text);
            // divideMessage splits by the SMS length limit. A single part is sent through
            // sendTextMessage with the original text.
            if (parts.size() > 1) {
                manager.sendMultipartTextMessage(number, null, parts, null, null);
            } else {
                manager.sendTextMessage(number, null, text, null, null);
            }
        } catch (RuntimeException e) {
            Log.e("SmsUtils", "Failed to send SMS to " + number + ": " + Log.getStackTraceString(e));
        }
    }
}
