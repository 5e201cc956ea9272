/*
 * Lets the PIN view report button presses and read the current PIN, if any.
 */
package com.evsania.s4h.views.options.userpin;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface UserPinViewControllerInterface extends HaveAndroidContext {
    void onPinRequested();
    Optional<String> userPin();
}
