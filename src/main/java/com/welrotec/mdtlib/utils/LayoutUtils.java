package com.welrotec.mdtlib.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Helpers for layouts.
 */
public class LayoutUtils {
    /**
     * Inflates the layout without attaching it to a parent.
     */
    public static View inflateLayout(Context context, int layoutId) {
        // With a null parent, the root's layout_ attributes from the XML are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
