package com.welrotec.mdtlib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers for phone calls.
 */
public class CallUtils {
    /**
     * Dials the number at once (needs the CALL_PHONE permission). Works from any context, as the
     * call screen starts in a new task.
     */
    public static void callNumber(Context context, String number) {
        // fromParts encodes the number, so characters such as '#' stay part of it.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
