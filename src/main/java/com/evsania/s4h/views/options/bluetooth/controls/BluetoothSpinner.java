/*
 * Spinner subclass that only opens its dropdown when the adapter holds two or more entries; with
 * no adapter, an empty one or a single entry, the click is swallowed and reported as unhandled.
 */
package com.evsania.s4h.views.options.bluetooth.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Extended spinner that prevents itself from opening unless it has more than one item
 */
public class BluetoothSpinner extends Spinner {
    public BluetoothSpinner(Context context) {
        super(context);
    }

    public BluetoothSpinner(Context context, int mode) {
        super(context, mode);
    }

    public BluetoothSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BluetoothSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BluetoothSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public boolean performClick() {
        // A count of 1 falls through to return false, so a list with one choice never shows a
        // popup.
        if (getAdapter() != null && getAdapter().getCount() > 1) {
            return super.performClick();
        }

        return false;
    }
}
