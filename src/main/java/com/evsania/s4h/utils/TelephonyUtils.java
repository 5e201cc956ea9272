/*
 * Asks the package manager whether the device declares the telephony hardware feature, such as a
 * phone radio.
 */
package com.evsania.s4h.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class TelephonyUtils {

    public static boolean isTelephonyAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
