/*
 * An alarm controller must supply an Android context and handle cancel.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface AlarmViewControllerInterface extends HaveAndroidContext {
    void onAlarmCancel();
}
