package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Support screen interface
 */

public interface SupportViewControllerInterface extends HaveAndroidContext {
    /**
     * Called when the close button on the support view is clicked.
     */
    void onClose();
}
