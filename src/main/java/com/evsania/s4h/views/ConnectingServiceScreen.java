/*
 * Controller for the connecting-service screen. It creates a ConnectingServiceView bound to itself
 * and hands out the Android context of its own context object. It adds nothing to the base
 * controller, since onActivate only delegates.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public final class ConnectingServiceScreen <ContextType extends HaveAndroidContext> extends BasicViewController<ContextType, ConnectingServiceView>
        implements ConnectingServiceViewControllerInterface {

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    protected ConnectingServiceView spawnView() {
        return new ConnectingServiceView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);
    }
}
