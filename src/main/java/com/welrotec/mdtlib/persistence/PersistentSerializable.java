package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable value kept in the preferences as Base64 text of its serialized form. Reads give
 * the default until a value is set, and also when the stored data can't be read back.
 *
 * @param <T> type of the value.
 */
public class PersistentSerializable<T extends Serializable> {
    private final SharedPreferences _preferences;
    private final String _key;
    private final T _default;

    public PersistentSerializable(Context context, String key, T defaultValue) {
        _preferences = PersistentStorage.preferences(context);
        _key = key;
        _default = defaultValue;
    }

    /**
     * Each call deserializes the stored data, so it returns a new copy of the value.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        // Null marks that nothing is stored; the default itself is never written.
        String encoded = _preferences.getString(_key, null);
        if (encoded == null) {
            return _default;
        }
        try {
            // NO_WRAP on both sides keeps the text on one line. Invalid Base64 throws
            // IllegalArgumentException, which is caught below.
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return (T) input.readObject();
            } finally {
                input.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            Log.e("PersistentSerializable", "Failed to read " + _key + ": " + e);
            return _default;
        }
    }

    /**
     * Written at once; null removes the value, so reads give the default again.
     */
    public void set(T value) {
        if (value == null) {
            // Removed rather than stored, so get() gives the default again.
            _preferences.edit().remove(_key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream output = new ObjectOutputStream(bytes);
            output.writeObject(value);
            // Closed before toByteArray so the stream's buffered data reaches bytes.
            output.close();
            _preferences.edit().putString(_key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (IOException e) {
            // An object graph holding a non-serializable object ends here
            // (NotSerializableException is an IOException), and nothing is written.
            throw new IllegalArgumentException("Failed to serialize " + _key, e);
        }
    }
}
