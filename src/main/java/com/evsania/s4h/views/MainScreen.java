/*
 * Keeps the main area showing one child screen that follows the service's alarm state. On
 * activation it shows a connecting screen, binds to the service, and once bound shows the alarm or
 * idle screen. It then follows alarm-step events until it is deactivated. Child screens get a
 * MainScreenContext that forwards most calls to this screen's own context and serves the bound
 * service. Each switch replaces the current child and refreshes the menu, which comes from the
 * current child.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.service.ConnectServiceOperation;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.welrotec.mdtlib.views.interfaces.ViewController;
import com.welrotec.mdtlib.views.menu.MenuProvider;
import com.welrotec.mdtlib.views.multiview.MultiViewContoller;
import com.evsania.s4h.MenuDisplay;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.AppNavigation;
import com.evsania.s4h.contexts.HaveServiceConnection;
import com.evsania.s4h.contexts.HaveSettings;
import com.evsania.s4h.contexts.LockScreenVisibility;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.service.EvsaniaServiceInterface;
import com.evsania.s4h.service.verification.ApiProxy;

/**
 * Main screen view controller.
 * <p>
 * Connects to the service and shows the idle or the alarm screen
 * according to the alarm status.
 * @param <ContextType> context type
 *
 */
public final class MainScreen<ContextType extends HaveAndroidContext
                                                & AppNavigation
                                                & MenuDisplay
                                                & AppGlobalState
                                                & LockScreenVisibility>
extends MultiViewContoller<ContextType, MainScreen.MainScreenContext, MainView>
implements MainViewControllerInterface, MenuProvider
{
    public interface MainScreenContext
    extends HaveAndroidContext, AppNavigation, HaveServiceConnection, HaveSettings, AppGlobalState
    {

    }

    /**
     * The child controller shown right now; it is replaced on every switch and never reused.
     */
    private ViewController<? super MainScreenContext> _current;
    /**
     * Bound on each activation and terminated when the screen is deactivated.
     */
    private transient ConnectServiceOperation<EvsaniaServiceInterface> _serviceConnection;


    @Override
    public boolean initMenu(MenuProvider.Menu sink)
    {
        // Returns false with no menu when the current child, such as the connecting screen, is not
        // a MenuProvider.
        return _current instanceof MenuProvider && ((MenuProvider)_current).initMenu(sink);
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    @Override
    protected MainView spawnView()
    {
        return new MainView(this);
    }

    @Override
    protected ViewController<? super MainScreenContext> currentViewController()
    {
        return _current;
    }

    @Override
    protected MainScreenContext slaveContext()
    {
        // A new forwarding object is built on each call; it holds no state of its own, only
        // delegates to this screen.
        return new MainScreenContext()
        {
            @Override
            public SettingsManager settings()
            {
                return context().settings();
            }

            @Override
            public ApiProxy api()
            {
                return context().api();
            }

            @Override
            public boolean isTelephonyAvailable()
            {
                return context().isTelephonyAvailable();
            }

            @Override
            public void closeThis()
            {
                context().closeThis();
            }

            @Override
            public Context androidContext()
            {
                return MainScreen.this.androidContext();
            }

            @Override
            public void goToOptionsRoot()
            {
                context().goToOptionsRoot();
            }

            @Override
            public EvsaniaServiceInterface service()
            {
                // Reads the live binding, so it gives a usable service only after the connection
                // has delivered its api.
                return _serviceConnection.api().get();
            }
        };
    }

    @Override
    public void onActivate(ContextType context)
    {
        // Set before super.onActivate so currentViewController() already returns a screen while
        // the base class activates.
        _current = new ConnectingServiceScreen<>();

        super.onActivate(context);

        context().enableLockScreenVisibility();

        _serviceConnection = new ConnectServiceOperation<>(androidContext(),
                EvsaniaService.class,
                (api) -> onConnectedToService(api));
        // Ties the binding to this activation, so a later activation makes a fresh connection.
        terminateOnDeactivate(_serviceConnection);
    }

    final void onConnectedToService(EvsaniaServiceInterface api)
    {
        // The current status is shown first, because the subscription below only reports later
        // changes.
        showScreenAccordingToAlarmStatus(api);
        // Only two cases switch screens: Started shows the alarm screen and null shows the idle
        // screen. Any other step leaves the current screen as it is.
        keepSubscribedWhileActive(api.alarmStepEvent(), (alarmStep) -> {
            if (alarmStep == EvsaniaServiceInterface.AlarmStep.Started)
            {
                goAlarm();
            }
            else if (alarmStep == null)
            {
                goIdle();
            }
        });
    }

    private void showScreenAccordingToAlarmStatus(EvsaniaServiceInterface api)
    {
        if (api.isAlarmActivated())
        {
            goAlarm();
        }
        else
        {
            goIdle();
        }
    }

    private void goIdle()
    {
        switchTo(new IdleScreen<>());
    }

    private void goAlarm()
    {
        switchTo(new AlarmScreen<>());
    }

    /**
     * The order matters: _current must be updated before onCurrentChanged and menuUpdated, because
     * both read the new child through currentViewController and initMenu.
     */
    private void switchTo(ViewController<? super MainScreenContext> vc)
    {
        _current = vc;
        onCurrentChanged();
        context().menuUpdated();
    }
}
