/*
 * On boot completion, starts AutostartService only when the stored settings enable autostart, and
 * logs which branch was taken.
 */
package com.evsania.s4h.system;

import android.content.Context;
import android.content.Intent;

import com.welrotec.mdtlib.system.AutoStartNotifyReceiver;
import com.evsania.debug.Logger;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.AutostartService;

public class Autostarter extends AutoStartNotifyReceiver {
    @Override
    public void onBootCompleted(Context context) {
        final SettingsManager settings = SettingsManager.instance(context);
        // The flag is read fresh on each boot event, so changing the setting affects the next
        // boot.
        if (settings.isAutostartEnabled()) {
            Logger.i("EvsaNia", "Autostart enabled, starting autostart service.");
            context.startService(new Intent(context, AutostartService.class));
        } else {
            Logger.i("EvsaNia", "Autostart disabled, skipping service start.");
        }
    }
}
