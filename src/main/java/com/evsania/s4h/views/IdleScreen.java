/*
 * Controller for the idle home screen. It answers IdleView's queries by reading connection state
 * from the API, GPS state from the shared PositionObtainer, position and sending status from the
 * service, and map and phone-number settings. It forwards button presses to the service, to
 * navigation or to a phone call. While active it holds five subscriptions: three re-render the
 * view and two report the outcome of a manual position send. Every event handler first checks that
 * a view exists.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.domain.Location;
import com.evsania.domain.PositionSending;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.AppNavigation;
import com.evsania.s4h.contexts.HaveServiceConnection;
import com.evsania.s4h.dispatch.NavigationManager;
import com.evsania.s4h.service.PositionObtainer;
import com.evsania.s4h.service.EvsaniaServiceInterface;
import com.evsania.s4h.service.verification.CallProxy;

public class IdleScreen<ContextType extends HaveAndroidContext & AppNavigation & HaveServiceConnection & AppGlobalState> extends BasicViewController<ContextType, IdleView> implements IdleViewControllerInterface {

    @Override
    protected IdleView spawnView() {
        return new IdleView(this);
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);
        // Connection changes, GPS request events and sending-state changes all trigger the same
        // full refresh instead of a targeted update.
        keepSubscribedWhileActive(context().api().connectionActive(), () -> updateView());
        keepSubscribedWhileActive(PositionObtainer.instance(androidContext()).positionRequestEvent(), () -> updateView());
        keepSubscribedWhileActive(service().positionSendingChanged(), () -> updateView());
        keepSubscribedWhileActive(service().manualPositionSucceed(), () -> logLocationSucceed());
        keepSubscribedWhileActive(service().manualPositionFailed(), () -> logLocationFailed());

        // One explicit refresh shows the current state right away instead of waiting for the first
        // event.
        updateView();
    }

    @Override
    public void onLocationSettings() {
        NavigationManager.showLocationSettings(androidContext());
    }

    @Override
    public boolean isConnectionInUse() {
        return context().api().isConnectionInUse();
    }

    @Override
    public boolean isGpsGood() {
        return PositionObtainer.instance(androidContext()).lastApprovedLocationGood();
    }

    @Override
    public boolean isGpsSearching() {
        return PositionObtainer.instance(androidContext()).isRequestingNow();
    }

    @Override
    public void onOptions() {
        context().goToOptionsRoot();
    }

    @Override
    public boolean isMapEnabled() {
        return context().settings().mapVisibility();
    }

    @Override
    public Optional<Location> position() {
        // A null last location from the service becomes an empty Optional, so the view never
        // receives null here.
        return Optional.ofNullable(service().lastLocation());
    }

    @Override
    public void onDeactivate() {
        view().cleanUpView();
        super.onDeactivate();
    }

    @Override
    public PositionSending positionSending() {
        return service().positionSending();
    }

    @Override
    public void onLogLocation() {
        service().sendPosition();
    }

    @Override
    public void onLogLocationCancel() {
        service().cancelSendPosition();
    }

    /**
     * The log-activity option depends on telephony because onLogActivity works by placing a call
     * to the configured activity number.
     */
    @Override
    public boolean showLogActity() {
        return context().isTelephonyAvailable();
    }

    @Override
    public void onLogActivity() {
        CallProxy.callNumber(androidContext(), context().settings().activityNumber(), false);
    }

    @Override
    public void onAlarm() {
        service().alarmStart();
    }

    /**
     * This runs from the manualPositionFailed subscription. If no view exists, the notice is
     * dropped rather than dereferencing null.
     */
    final void logLocationFailed() {
        if (view() != null)
            view().showLogLocationFailed();
    }

    final void logLocationSucceed() {
        if (view() != null)
            view().showLogLocationSucceed();
    }

    private EvsaniaServiceInterface service() {
        return context().service();
    }

    /**
     * This is the shared refresh for three subscriptions and onActivate, with the same null-view
     * guard as the log handlers.
     */
    final void updateView() {
        if (view() != null)
            view().update();
    }
}
