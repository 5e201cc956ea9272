package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * An int value kept in the preferences under a key; reads give the default until a value is set.
 */
public class PersistentInt {
    private final SharedPreferences _preferences;
    /**
     * The key is shared across the one preferences file, so other value types must not reuse it.
     */
    private final String _key;
    private final int _default;

    public PersistentInt(Context context, String key, int defaultValue) {
        _preferences = PersistentStorage.preferences(context);
        _key = key;
        _default = defaultValue;
    }

    public int get() {
        // Throws ClassCastException if the key holds a value of another type, such as a long.
        return _preferences.getInt(_key, _default);
    }

    /**
     * Written at once, so the value survives the process ending right after.
     */
    public void set(int value) {
        _preferences.edit().putInt(_key, value).commit();
    }
}
