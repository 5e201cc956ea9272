package com.evsania.s4h.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evsania.debug.Logger;

public class IntentUtils {

    /**
     * Opens the device's mail composer with the given recipient.
     */
    public static void openEmailComposer(Context context, String address) {
        // fromParts encodes the address, so characters like '?' in it are not read as a query.
        start(context, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
    }

    /**
     * Opens the URL in the device's browser.
     */
    public static void openDeviceBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Outside an activity the intent needs a new task. A device with no app for the intent only
     * logs it.
     */
    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-activity context without this flag throws an
        // AndroidRuntimeException.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.i(IntentUtils.class.getSimpleName(), "No activity for " + intent);
        }
    }

}
