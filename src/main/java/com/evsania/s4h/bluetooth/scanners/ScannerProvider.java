/*
 * Picks a scanner implementation by Android version and hands it out through either the timed or
 * the endless interface.
 */
package com.evsania.s4h.bluetooth.scanners;

import android.content.Context;

import com.evsania.s4h.utils.AndroidVersionsUtils;

public final class ScannerProvider {

    private ScannerProvider() {}

    public static BluetoothScannerWithTimeout provideBluetoothScanner(Context context) {
        return getBluetoothScanner(context);
    }

    public static BluetoothEndlessScanner provideBluetoothEndlessScanner(Context context) {
        return getBluetoothScanner(context);
    }

    private static BluetoothScanner getBluetoothScanner(Context context) {
        // Each call builds a new scanner, so the two provide methods never share scan state.
        return !AndroidVersionsUtils.isPreLollipop() ? new LollipopScanner(context) : new PreLollipopScanner(context);
    }
}
