/*
 * Lists the options destinations a navigator must handle. The nested enum ties each PIN-guarded
 * screen to the setting that holds its code and to the navigation call that opens it, so
 * goProtectedScreen gets what it needs from one value.
 */
package com.evsania.s4h.contexts;

import com.annimon.stream.function.Function;
import com.welrotec.mdtlib.functional.Receiver;
import com.evsania.s4h.dispatch.SettingsManager;

public interface OptionsNavigation {
    enum PinProtectedScreen {
        AdvancedSettings((SettingsManager sm) -> sm.pinAdvancedMenu(), (OptionsNavigation nav) -> nav.goToAdvancedSettings()),
        UserPin((SettingsManager sm) -> sm.userPin(), (OptionsNavigation nav) -> nav.goToUserPin());

        private final Function<SettingsManager, String> _code;
        private final Receiver<OptionsNavigation> _target;

        /**
         * Both functions are checked when the enum class initialises, so a missing one fails at
         * startup instead of at navigation time.
         */
        PinProtectedScreen(Function<SettingsManager, String> code, Receiver<OptionsNavigation> target) {
            if(code == null) {
                throw new NullPointerException("code can't be null");
            }

            if(target == null) {
                throw new NullPointerException("target can't be null");
            }

            _code = code;
            _target = target;
        }

        public Receiver<OptionsNavigation> target() {
            return _target;
        }

        /**
         * Reads the code from the given settings manager on each call, so a changed PIN is picked
         * up without rebuilding anything.
         */
        public String code(SettingsManager sm) {
            return _code.apply(sm);
        }
    }

    void goToAbout();

    void goToGps();

    void goToHotkey();

    void goToBluetooth();

    void goToLoudspeaker();

    void goToMandown();

    void goToAdvancedSettings();

    void goToVibrationOnAlerts();

    void goToAutostart();

    void goToTermsAndConditions();

    void goToMapVisibility();

    void goToSupport();

    void goToNotifications();

    void goToUserPin();

    void closeThis();

    void goProtectedScreen(PinProtectedScreen screen);
}
