/*
 * Plain view for the splash screen, inflated from view_splash, with no state of its own to save;
 * dumpState returns a closure whose recall does nothing, so recallState leaves the view unchanged.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

/**
 * Splash screen
 */
public class SplashView
        extends BasicView<SplashViewControllerInterface>
        implements StatefulView<RestoreStateClosure<SplashView>> {

    public SplashView(SplashViewControllerInterface controller) {
        super(controller, R.layout.view_splash);
    }

    @Override
    public RestoreStateClosure<SplashView> dumpState() {
        return SplashView.dumpState(this);
    }

    /**
     * Static, so the anonymous closure has no outer instance; v is not read.
     */
    private static RestoreStateClosure<SplashView> dumpState(SplashView v) {
        return new RestoreStateClosure<SplashView>() {
            @Override
            public void recall(SplashView other) {
            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<SplashView> restoreStateClosure) {
        restoreStateClosure.recall(this);
    }
}
