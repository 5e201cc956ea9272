package com.evsania.s4h.views.options.root;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Receives the options menu's item taps. showVoiceMemo decides whether the voice memo item is
 * built at all.
 */
public interface OptionsRootViewControllerInterface extends HaveAndroidContext {

    void onBluetooth();

    void onUserActivityPin();

    void onVoiceMemo();

    void onAdvancedSettings();

    void onAbout();

    void onSupport();

    void onExit();

    boolean showVoiceMemo();
}
