/*
 * Holds two static navigation helpers: one opens the main screen through EvsaNiaActivity with a
 * new MainScreen controller, the other opens the system location source settings.
 */
package com.evsania.s4h.dispatch;

import android.content.Context;
import android.content.Intent;

import com.evsania.s4h.activities.EvsaNiaActivity;
import com.evsania.s4h.views.MainScreen;

public class NavigationManager {
    public static void showMainOrUpUi(Context context) {
        EvsaNiaActivity.startOrUpWithController(context, new MainScreen<>());
    }

    public static final void showLocationSettings(final Context context) {
        context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
