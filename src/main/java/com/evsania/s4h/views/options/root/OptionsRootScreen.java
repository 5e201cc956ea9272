/*
 * Backs the options menu. Each menu action the view offers is turned into a navigation call, a
 * phone call or an exit request on the context. It also tells the view whether to include the
 * voice memo entry.
 */
package com.evsania.s4h.views.options.root;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.CloseApp;
import com.evsania.s4h.contexts.HaveSettings;
import com.evsania.s4h.contexts.OptionsNavigation;
import com.evsania.s4h.service.verification.CallProxy;
import com.evsania.s4h.views.dialogs.Dialogs;

public class OptionsRootScreen<ContextType extends HaveAndroidContext & OptionsNavigation & CloseApp & HaveSettings & AppGlobalState> extends BasicViewController<ContextType, OptionsRootView> implements OptionsRootViewControllerInterface {

    @Override
    protected OptionsRootView spawnView() { return new OptionsRootView(this); }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onActivate(ContextType context) {
        // Adds nothing beyond the base activation.
        super.onActivate(context);
    }

    @Override
    public void onBluetooth() {
        context().goToBluetooth();
    }

    @Override
    public boolean showVoiceMemo() {
        // The view asks this once, while building its menu.
        return context().isTelephonyAvailable();
    }

    @Override
    public void onVoiceMemo() {
        String number = context().settings().voiceMemoNumber();
        // The number comes from settings each time, so a changed number is used on the next tap.
        CallProxy.callNumber(androidContext(), number, false);
    }

    @Override
    public void onUserActivityPin() {
        // The user PIN and advanced settings entries both go through goProtectedScreen with a
        // PinProtectedScreen value, the same type OptionsPinScreen is built with.
        context().goProtectedScreen(OptionsNavigation.PinProtectedScreen.UserPin);
    }

    @Override
    public void onAdvancedSettings() {
        context().goProtectedScreen(OptionsNavigation.PinProtectedScreen.AdvancedSettings);
    }

    @Override
    public void onAbout() {
        context().goToAbout();
    }

    @Override
    public void onSupport() {
        context().goToSupport();
    }

    @Override
    public void onExit() {
        // closeApp runs only from the dialog's callback, so the app stays open unless the user
        // confirms.
        Dialogs.showExitConfirmation(androidContext(), () -> context().closeApp());
    }
}
