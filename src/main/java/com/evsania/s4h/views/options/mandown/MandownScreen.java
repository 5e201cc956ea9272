package com.evsania.s4h.views.options.mandown;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Screen for the man-down options; unlike the other option screens, it needs no settings from its
 * context.
 */
public class MandownScreen<ContextType extends HaveAndroidContext>
        extends BasicViewController<ContextType, MandownView> implements MandownViewControllerInterface
{
    @Override
    protected MandownView spawnView()
    {
        return new MandownView(this);
    }

    @Override
    public void onActivate(ContextType context)
    {
        // Nothing is loaded here, so the view keeps the fixed values set by its constructor.
        super.onActivate(context);
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    /**
     * Changes from the view are dropped; the handlers below do nothing and store no value.
     */
    @Override
    public void onSensitivityChanged(float sensitivity)
    {

    }

    @Override
    public void onNonMovementMinutesChanged(float minutes)
    {

    }

    @Override
    public void onMandownStatusChanged(boolean status)
    {

    }

    @Override
    public void onNonMovementAlertStatusChanged(boolean status)
    {

    }
}
