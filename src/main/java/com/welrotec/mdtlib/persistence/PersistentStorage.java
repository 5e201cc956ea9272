package com.welrotec.mdtlib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file that holds every persistent value.
 */
final class PersistentStorage {
    private static final String FILE_NAME = "mdtlib_persistent_values";

    private PersistentStorage() {
    }

    static SharedPreferences preferences(Context context) {
        // The platform keeps one instance per file name in a process, so every persistent value
        // shares it. MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
