/*
 * Reports whether the device is in Doze idle mode, treating any device below Marshmallow as never
 * dozing.
 */
package com.evsania.s4h.utils;

import android.content.Context;
import android.os.PowerManager;

public class DozeUtils {

    public static boolean isDozing(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The support check comes first, so short-circuiting keeps isDeviceIdleMode, which exists
        // only from API 23, from being called on older devices.
        return isDozingSupported() && powerManager.isDeviceIdleMode();
    }

    public static boolean isDozingSupported() {
        return !AndroidVersionsUtils.isPreMarshmallow();
    }

}
