package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A boolean value kept in the preferences under a key; reads give the default until a value is set.
 */
public class PersistentBoolean {
    /**
     * This is the file shared by every persistent value, so two instances with the same key read
     * and write the same value.
     */
    private final SharedPreferences _preferences;
    private final String _key;
    private final boolean _default;

    public PersistentBoolean(Context context, String key, boolean defaultValue) {
        _preferences = PersistentStorage.preferences(context);
        _key = key;
        _default = defaultValue;
    }

    public boolean get() {
        // Throws ClassCastException if the key holds a value of another type.
        return _preferences.getBoolean(_key, _default);
    }

    /**
     * Written at once, so the value survives the process ending right after.
     */
    public void set(boolean value) {
        _preferences.edit().putBoolean(_key, value).commit();
    }
}
