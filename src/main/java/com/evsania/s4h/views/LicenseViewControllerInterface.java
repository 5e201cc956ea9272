/*
 * Callbacks the license view makes on its controller.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface LicenseViewControllerInterface
extends HaveAndroidContext
{
    void onConfirm();

    void onDecline();
}
