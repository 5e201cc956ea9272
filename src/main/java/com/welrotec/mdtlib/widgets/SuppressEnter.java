/*
 * Key listener that consumes Enter and D-pad center presses so that the view never acts on them.
 */
package com.welrotec.mdtlib.widgets;

import android.view.KeyEvent;
import android.view.View;

/** On-key listener that suppresses any action of the pressed Enter key. */
public class SuppressEnter implements View.OnKeyListener {

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Both press and release are consumed. Returning false passes every other key, and any
        // other action of these keys, through to the view.
        if(event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            switch(keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
            }
        }
        return false;
    }
}
