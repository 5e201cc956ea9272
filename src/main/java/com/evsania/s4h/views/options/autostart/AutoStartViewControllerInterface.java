/*
 * Callbacks the autostart view needs from its controller: an Android context and each switch
 * change.
 */
package com.evsania.s4h.views.options.autostart;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Callbacks of the autostart view
 */
public interface AutoStartViewControllerInterface extends HaveAndroidContext {
    void onAutoStartStatusChanged(boolean status);
}
