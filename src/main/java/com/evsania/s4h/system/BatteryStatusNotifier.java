/*
 * Watches battery broadcasts and, once per low-battery episode, sends the battery percentage with
 * the stored phone number and a supplied location through ApiProxy. Each broadcast first clears
 * the sent flag when the level is above 15 percent, then checks the charging state, the flag and
 * the level. The flag lives in this instance, so a new instance may send again.
 */
package com.evsania.s4h.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Supplier;
import com.evsania.domain.Location;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;

public class BatteryStatusNotifier extends BroadcastReceiver {
    private static final int BATTERY_MIN_STATUS = 15; // percent
    private static final int DEFAULT_SCALE = 100;
    private static final int DEFAULT_LEVEL = -1;
    /**
     * Set once a location is available for a low-battery report; cleared only when the level
     * climbs back above the threshold, so one discharge below it produces one report.
     */
    private boolean _wasSent = false;
    private Supplier<Location> _locationSupplier;

    public BatteryStatusNotifier(Supplier<Location> locationSupplier) {
        _locationSupplier = locationSupplier;
    }

    @Override
    public void onReceive(final Context context, Intent batteryIntent) {
        // Runs before the low-battery check so that a recharged battery re-arms reporting within
        // the same broadcast.
        handleCharged(batteryIntent);
        final int batteryLevel = batteryLevel(batteryIntent);
        if(!isCharging(batteryIntent)
                && !_wasSent
                && batteryLevel <= BATTERY_MIN_STATUS) {

            SettingsManager sm = SettingsManager.instance(context);
            ApiProxy api = ApiProxy.instance();

            // Without a location nothing is sent and the flag stays clear, so a later broadcast
            // retries; with a location but no stored phone number the flag is still set.
            Optional.ofNullable(_locationSupplier.get())
                    .ifPresent(location -> {
                        sm.phoneNumber().ifPresent(phone ->
                                api.sendBatteryStatus(batteryLevel, phone, location));
                        _wasSent = true;
                    });
        }
    }

    private int batteryLevel(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, DEFAULT_LEVEL);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, DEFAULT_SCALE);
        // Integer division turns the raw level into a percentage: level 30 on scale 200 gives 15,
        // which counts as low because the check uses <=.
        return level * 100 / scale;
    }

    private void handleCharged(Intent batteryIntent) {
        if(batteryLevel(batteryIntent) > BATTERY_MIN_STATUS)
            _wasSent = false;
    }

    private boolean isCharging(Intent batteryIntent) {
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
    }
}
