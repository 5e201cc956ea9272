/*
 * Holds the device manufacturer, model and firmware text. query() reads them from Android's Build
 * constants, while the public constructor lets callers supply any values directly.
 */
package com.evsania.domain;

import android.os.Build;

public final class DeviceInfo {

    private final String _manufacturer;
    private final String _deviceName;
    private final String _firmwareVersion;

    /** Queries device info from the target device. */
    public static DeviceInfo query() {
        // The firmware text joins the release version and the incremental build with a space, so
        // release "9" with incremental "123" gives "9 123".
        return new DeviceInfo(Build.MANUFACTURER, Build.MODEL,
                Build.VERSION.RELEASE + ' ' + Build.VERSION.INCREMENTAL);
    }

    public DeviceInfo(String manufacturer, String deviceName, String firmwareVersion) {
        _manufacturer = manufacturer;
        _deviceName = deviceName;
        _firmwareVersion = firmwareVersion;
    }

    public String manufacturer() {
        return _manufacturer;
    }

    public String deviceName() {
        return _deviceName;
    }

    public String firmwareVersion() {
        return _firmwareVersion;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "_manufacturer = " + _manufacturer +
                ", _deviceName = " + _deviceName +
                ", _firmwareVersion = " + _firmwareVersion +
                '}';
    }
}
