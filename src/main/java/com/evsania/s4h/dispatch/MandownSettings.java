/*
 * Keeps the man-down, non-movement and shake detection settings in persistent storage, each under
 * its own key with a default from SettingsDefaults. The constructor builds every wrapper once, and
 * the getters and setters then read and write straight through them, so values survive restarts
 * and nothing is cached here. Man-down sensitivity and non-movement time pass through LimitedInt
 * bounds, while the shake values are stored as given.
 */
package com.evsania.s4h.dispatch;

import android.content.Context;

import com.welrotec.mdtlib.persistence.PersistentBoolean;
import com.welrotec.mdtlib.persistence.PersistentInt;
import com.evsania.s4h.configuration.LimitedInt;
import com.evsania.s4h.configuration.SettingsDefaults;

public class MandownSettings {
    private static final int SENSITIVITY_MIN = 1;
    private static final int SENSITIVITY_MAX = 100;

    /**
     * Range for non-movement time; zero lies inside it, unlike the sensitivity range, which starts
     * at one.
     */
    private static final int NONMOVEMENT_MIN = 0;
    private static final int NONMOVEMENT_MAX = 50;


    private PersistentBoolean _shakeEnabled;
    private PersistentInt _shakeTime;
    private PersistentInt _shakeSensitivity;
    private PersistentBoolean _nonMovementEnabled;
    private LimitedInt _nonMovementTime;
    private PersistentBoolean _mandownEnabled;
    private LimitedInt _mandownSensitivity;

    /**
     * Package-private, so only dispatch code creates it. Only the application context reaches the
     * persistent wrappers, so no Activity is tied to these settings.
     */
    MandownSettings(Context context) {
        context = context.getApplicationContext();
        _mandownEnabled = new PersistentBoolean(context, "SettingsManager.mandownEnabled", SettingsDefaults.Default_mandownEnabled);
        PersistentInt mandownSensitivity = new PersistentInt(context, "SettingsManager.mandownSensitivity", SettingsDefaults.Default_mandownSensitivity);
        // The LimitedInt reads and writes through the persistent int's method references, so
        // storage stays the single source and the bounds sit between callers and it.
        _mandownSensitivity = new LimitedInt(mandownSensitivity::set, mandownSensitivity::get, SENSITIVITY_MIN, SENSITIVITY_MAX);

        _nonMovementEnabled = new PersistentBoolean(context, "SettingsManager.nonMovementEnabled", SettingsDefaults.Default_nonMovementEnabled);
        PersistentInt nonMovementTime = new PersistentInt(context, "SettingsManager.nonMovementTime", SettingsDefaults.Default_nonMovementTime);
        _nonMovementTime = new LimitedInt(nonMovementTime::set, nonMovementTime::get, NONMOVEMENT_MIN, NONMOVEMENT_MAX);

        _shakeEnabled = new PersistentBoolean(context, "SettingsManager.shakeEnabled", SettingsDefaults.Default_shakeEnabled);
        // Shake sensitivity and time have no LimitedInt around them, so their setters store any
        // int.
        _shakeSensitivity = new PersistentInt(context, "SettingsManager.shakeSensitivity", SettingsDefaults.Default_shakeSensitivity);
        _shakeTime = new PersistentInt(context, "SettingsManager.shakeTime", SettingsDefaults.Default_shakeTime);
    }

    public boolean shakeEnabled() {
        return _shakeEnabled.get();
    }
    public void setShakeEnabled(boolean value) {
        _shakeEnabled.set(value);
    }

    public int shakeTime() {
        return _shakeTime.get();
    }
    public void setShakeTime(int value){
        _shakeTime.set(value);
    }

    public int shakeSensitivity() {
        return _shakeSensitivity.get();
    }
    public void setShakeSensitivity(int value){
        _shakeSensitivity.set(value);
    }

    public boolean nonMovementEnabled() {
        return _nonMovementEnabled.get();
    }
    public void setNonMovementEnabled(boolean value) {
        _nonMovementEnabled.set(value);
    }

    public int nonMovementTime() {
        return _nonMovementTime.get();
    }
    public void setNonMovementTime(int value) {
        _nonMovementTime.set(value);
    }

    public boolean isMandownEnabled() {
        return _mandownEnabled.get();
    }
    public void setMandownEnabled(boolean value) {
        _mandownEnabled.set(value);
    }

    /**
     * Returns the wrapper rather than an int, so callers read and write sensitivity through it and
     * its bounds apply.
     */
    public LimitedInt mandownSensitivity() {
        return _mandownSensitivity;
    }
}
