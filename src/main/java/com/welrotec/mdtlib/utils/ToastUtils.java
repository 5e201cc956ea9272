package com.welrotec.mdtlib.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Helpers for toasts.
 */
public class ToastUtils {
    /**
     * Shows the text in a short toast; call it on the main thread.
     */
    public static void showShortText(Context context, String text) {
        // Toast.makeText needs a thread with a Looper; it throws elsewhere.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
