package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A long value kept in the preferences under a key; reads give the default until a value is set.
 */
public class PersistentLong {
    private final SharedPreferences _preferences;
    /**
     * The key is shared across the one preferences file, so other value types must not reuse it.
     */
    private final String _key;
    private final long _default;

    public PersistentLong(Context context, String key, long defaultValue) {
        _preferences = PersistentStorage.preferences(context);
        _key = key;
        _default = defaultValue;
    }

    public long get() {
        // Throws ClassCastException if the key holds a value of another type, such as an int.
        return _preferences.getLong(_key, _default);
    }

    /**
     * Written at once, so the value survives the process ending right after.
     */
    public void set(long value) {
        _preferences.edit().putLong(_key, value).commit();
    }
}
