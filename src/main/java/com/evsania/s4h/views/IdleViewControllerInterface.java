/*
 * Supplies the idle view with GPS, connection, map and position status, which it reads on every
 * update, and receives the view's button, dialog and alarm events through its on methods.
 */
package com.evsania.s4h.views;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.domain.Location;
import com.evsania.domain.PositionSending;

public interface IdleViewControllerInterface
    extends HaveAndroidContext
{
    void onAlarm();
    void onOptions();
    void onLogActivity();
    void onLogLocation();
    void onLogLocationCancel();
    void onLocationSettings();

    boolean isGpsGood();
    boolean isConnectionInUse();
    boolean isMapEnabled();

    boolean showLogActity();

    boolean isGpsSearching();

	Optional<Location> position();
	PositionSending positionSending();
}
