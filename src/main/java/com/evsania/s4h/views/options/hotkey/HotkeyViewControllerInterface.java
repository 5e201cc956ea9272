/*
 * Callbacks HotkeyView uses to report the enabled switch and press count, plus access to the
 * Android context.
 */
package com.evsania.s4h.views.options.hotkey;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface HotkeyViewControllerInterface extends HaveAndroidContext {
    void onHotkeyStatusChanged(boolean status);
    void onHotkeyPressesCountChanged(int presses);
}
