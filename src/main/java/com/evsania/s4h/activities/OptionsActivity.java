/*
 * Options activity that hosts one settings screen per instance and gives its controller a context
 * for navigation, settings, API access, closing and opening external apps. Every goTo method
 * starts another OptionsActivity around a new screen controller through this class's static
 * startWithController, so each options page runs as its own activity instance rather than swapping
 * the controller in place. Protected screens go through a PIN screen that wraps the target.
 * closeThis finishes only this page, while closeApp hands off to ExitActivity to exit the
 * application. The inherited background receiver still applies, so any options page in the
 * foreground can show the exit dialog.
 */
package com.evsania.s4h.activities;

import android.content.Context;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.welrotec.mdtlib.views.interfaces.ViewController;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.CanOpenEmailComposer;
import com.evsania.s4h.contexts.CanOpenExternalBrowser;
import com.evsania.s4h.contexts.CloseApp;
import com.evsania.s4h.contexts.CloseThis;
import com.evsania.s4h.contexts.HaveSettings;
import com.evsania.s4h.contexts.OptionsNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.utils.IntentUtils;
import com.evsania.s4h.utils.TelephonyUtils;
import com.evsania.s4h.views.AboutScreen;
import com.evsania.s4h.views.SupportScreen;
import com.evsania.s4h.views.WebViewScreen;
import com.evsania.s4h.views.options.advanced.OptionsScreenAdvanced;
import com.evsania.s4h.views.options.autostart.AutoStartScreen;
import com.evsania.s4h.views.options.bluetooth.BluetoothScreen;
import com.evsania.s4h.views.options.gps.GpsScreen;
import com.evsania.s4h.views.options.hotkey.HotkeyScreen;
import com.evsania.s4h.views.options.loudspeaker.LoudSpeakerScreen;
import com.evsania.s4h.views.options.mandown.MandownScreen;
import com.evsania.s4h.views.options.mapvisibility.MapVisibilityScreen;
import com.evsania.s4h.views.options.notifications.NotificationsScreen;
import com.evsania.s4h.views.options.pin.OptionsPinScreen;
import com.evsania.s4h.views.options.userpin.UserPinScreen;
import com.evsania.s4h.views.options.vibration.VibrationScreen;
import com.evsania.s4h.AssetNames;

public class OptionsActivity extends BaseEvsaNiaActivity<OptionsActivity.OptionsActivityContext> {

    /**
     * The context type the options controllers can rely on; an implementation must supply every
     * method of all eight parent interfaces, which createContext does in one anonymous class.
     */
    public interface OptionsActivityContext
            extends HaveAndroidContext, OptionsNavigation, CloseApp, HaveSettings, CloseThis, AppGlobalState,
                    CanOpenExternalBrowser, CanOpenEmailComposer {}

    /**
     * Starts this activity with the given controller. The false argument is the flag that
     * startOrUpWithController in EvsaNiaActivity passes as true.
     */
    public static void startWithController(Context context, ViewController<? super OptionsActivityContext> viewController) {
        startWithController(context, OptionsActivity.class, Optional.of(viewController), false);
    }

    @Override
    protected OptionsActivityContext createContext() {
        // Inside this anonymous class the unqualified startWithController calls resolve to the
        // static two-argument method of OptionsActivity, so each navigation opens a new
        // OptionsActivity, not an EvsaNiaActivity.
        return new OptionsActivityContext() {
            @Override
            public void openEmailComposer(final String address) {
                // Both address methods delegate to IntentUtils with this activity as the context,
                // leaving the building of the intent to it.
                IntentUtils.openEmailComposer(androidContext(), address);
            }

            @Override
            public void openExternalBrowser(final String address) {
                IntentUtils.openDeviceBrowser(androidContext(), address);
            }

            @Override
            public SettingsManager settings() {
                // Settings are fetched per call from SettingsManager.instance with this activity,
                // so the context holds no settings reference of its own.
                return SettingsManager.instance(OptionsActivity.this);
            }

            @Override
            public ApiProxy api() {
                return ApiProxy.instance();
            }

            @Override
            public boolean isTelephonyAvailable() {
                return TelephonyUtils.isTelephonyAvailable(androidContext());
            }

            @Override
            public Context androidContext() {
                return OptionsActivity.this;
            }

            @Override
            public void closeThis() {
                finish();
            }

            @Override
            public void closeApp() {
                // Unlike closeThis, which finishes only this options page, this exits the whole
                // application through ExitActivity.
                ExitActivity.exitApplication(androidContext());
            }

            @Override
            public void goToAbout() {
                // About and support pages are also hosted in OptionsActivity, so they get the same
                // context and background handling as the settings pages.
                startWithController(androidContext(), new AboutScreen());
            }

            @Override
            public void goToSupport() {
                startWithController(androidContext(), new SupportScreen());
            }

            @Override
            public void goProtectedScreen(final OptionsNavigation.PinProtectedScreen pinProtectedScreen) {
                // The target is not opened directly: OptionsPinScreen receives it and is the
                // screen started, so reaching the protected page depends on that screen.
                startWithController(androidContext(), new OptionsPinScreen(pinProtectedScreen));
            }

            @Override
            public void goToAdvancedSettings() {
                startWithController(androidContext(), new OptionsScreenAdvanced());
            }

            @Override
            public void goToUserPin() {
                startWithController(androidContext(), new UserPinScreen());
            }

            @Override
            public void goToBluetooth() {
                startWithController(androidContext(), new BluetoothScreen());
            }

            @Override
            public void goToMandown() {
                startWithController(androidContext(), new MandownScreen());
            }

            @Override
            public void goToMapVisibility() {
                startWithController(androidContext(), new MapVisibilityScreen());
            }

            @Override
            public void goToGps() {
                startWithController(androidContext(), new GpsScreen());
            }

            @Override
            public void goToLoudspeaker() {
                startWithController(androidContext(), new LoudSpeakerScreen());
            }

            @Override
            public void goToVibrationOnAlerts() {
                startWithController(androidContext(), new VibrationScreen());
            }

            @Override
            public void goToAutostart() {
                startWithController(androidContext(), new AutoStartScreen());
            }

            @Override
            public void goToHotkey() {
                startWithController(androidContext(), new HotkeyScreen());
            }

            @Override
            public void goToNotifications() {
                startWithController(androidContext(), new NotificationsScreen());
            }

            @Override
            public void goToTermsAndConditions() {
                // The terms page is shown in a WebViewScreen built from the terms and conditions asset file.
                startWithController(androidContext(), new WebViewScreen(AssetNames.TERMS_AND_CONDITIONS_ASSET_FILE));
            }
        };
    }
}
