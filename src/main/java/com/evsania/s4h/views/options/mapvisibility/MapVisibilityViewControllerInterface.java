/*
 * Callbacks the map-visibility view needs: an Android context and switch-change notification.
 */
package com.evsania.s4h.views.options.mapvisibility;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface MapVisibilityViewControllerInterface extends HaveAndroidContext
{
    void onMapVisibilityStatusChanged(boolean status);
}
