package com.welrotec.mdtlib.utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Helpers for the vibrator.
 */
public class VibraUtils {
    /**
     * Vibrates for the given time when the device has a vibrator and the app may use it;
     * otherwise does nothing.
     */
    public static void vibrateIfPossible(Context context, long millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // getSystemService may return null, and hasVibrator is false on devices without a
        // vibrator.
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        try {
            // VibrationEffect exists only from API 26 (O); older versions use the duration-only
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(millis);
            }
        } catch (SecurityException e) {
            Log.w("VibraUtils", "No permission to vibrate: " + e);
        }
    }
}
