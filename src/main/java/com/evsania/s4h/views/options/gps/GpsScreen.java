/*
 * Controller for the GPS-tracking settings screen that reads and writes the position-sender
 * settings from its context and pushes them into a GpsView. On activation and whenever the send
 * flag changes, showAppropriateData redraws the view: with sending on, it lists the allowed
 * tracking intervals sorted ascending with the stored one selected; otherwise it shows the single
 * GPS interval. Interval choices coming back from the view are stored through setClosestElement.
 */
package com.evsania.s4h.views.options.gps;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.configuration.ValueLimitedBySet;
import com.evsania.s4h.contexts.HaveSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen controller for S4H GPS-tracking settings screen
 */
public class GpsScreen<ContextType extends HaveAndroidContext & HaveSettings>
        extends BasicViewController<ContextType, GpsView>
        implements GpsViewControllerInterface {

    @Override
    protected GpsView spawnView() {
        return new GpsView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);

        showAppropriateData();
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onGpsStatusChanged(boolean status) {
        context().settings().positionSenderSettings().setSend(status);
        // Redraws after storing the flag so the view switches between the interval list and the
        // fixed GPS interval to match it.
        showAppropriateData();
    }

    @Override
    public void onGpsLocationIntervalChanged(int interval) {
        context().settings().positionSenderSettings().trackingMinutesInterval().setClosestElement(interval);
    }

    private void showAppropriateData() {
        boolean trackingEnabled = currentTracking();

        view().setTrackingStatus(trackingEnabled);

        if (trackingEnabled) {
            ValueLimitedBySet<Integer, Integer> setting = context().settings().positionSenderSettings().trackingMinutesInterval();
            List<Integer> intervals = new ArrayList<>(setting.elements());
            Collections.sort(intervals);

            // indexOf gives -1 if the stored value is not among the elements, and that position is
            // passed to the view unchanged.
            int pos = intervals.indexOf(setting.value());

            view().showTrackingIntervals(intervals, pos);
        }
        else {
            view().showGpsInterval(context().settings().positionSenderSettings().gpsMinutesInterval());
        }
    }

    private boolean currentTracking() {
        return context().settings().positionSenderSettings().isSending();
    }
}
