package com.evsania.s4h.views.options.mandown;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

/**
 * Screen for the man-down options: shows the stored sensitivity and non-movement time and stores
 * the user's changes.
 */
public class MandownScreen<ContextType extends HaveAndroidContext & HaveSettings>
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
        super.onActivate(context);
        view().setSensitivity(context().settings().mandownSettings().mandownSensitivity().get());
        view().setNonMovementTime(context().settings().mandownSettings().nonMovementTime());
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    /**
     * Changes from the view are stored at once; the settings keep them within their ranges.
     */
    @Override
    public void onSensitivityChanged(float sensitivity)
    {
        context().settings().mandownSettings().mandownSensitivity().set((int) sensitivity);
    }

    @Override
    public void onNonMovementMinutesChanged(float minutes)
    {
        context().settings().mandownSettings().setNonMovementTime((int) minutes);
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
