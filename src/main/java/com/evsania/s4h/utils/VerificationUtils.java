/*
 * Treats verification as expired when either the license expiry date or the verification expiry
 * date stored in SettingsManager lies before the current moment.
 */
package com.evsania.s4h.utils;

import android.content.Context;

import com.evsania.s4h.dispatch.SettingsManager;

import java.util.Date;

public class VerificationUtils {

    public static boolean isVerificationExpired(Context context) {
        SettingsManager settingsManager = SettingsManager.instance(context);
        // Each comparison creates its own current Date, and either expired date alone is enough
        // for true.
        return settingsManager.licenseExpireDate().before(new Date()) ||
                settingsManager.verificationExpireDate().before(new Date());
    }
}
