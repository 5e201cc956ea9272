package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String value kept in the preferences under a key; reads give the default (null allowed) until a
 * value is set. Setting null removes the value, so reads give the default again.
 */
public class PersistentString {
    private final SharedPreferences _preferences;
    private final String _key;
    private final String _default;

    public PersistentString(Context context, String key, String defaultValue) {
        _preferences = PersistentStorage.preferences(context);
        _key = key;
        _default = defaultValue;
    }

    public String get() {
        // Throws ClassCastException if the key holds a value that is not a string.
        return _preferences.getString(_key, _default);
    }

    /**
     * Written at once, so the value survives the process ending right after.
     */
    public void set(String value) {
        // Putting null removes the key in SharedPreferences, which is why setting null brings back
        // the default.
        _preferences.edit().putString(_key, value).commit();
    }
}
