/*
 * Keeps a map-visibility switch in step with the stored setting. Activation pushes the stored flag
 * into the view, and each switch change is written straight back to the settings.
 */
package com.evsania.s4h.views.options.mapvisibility;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

public class MapVisibilityScreen<ContextType extends HaveAndroidContext & HaveSettings>
    extends BasicViewController<ContextType, MapVisibilityView>
    implements MapVisibilityViewControllerInterface
{
    @Override
    protected MapVisibilityView spawnView()
    {
        return new MapVisibilityView(this);
    }

    @Override
    public void onActivate(ContextType context)
    {
        super.onActivate(context);
        // Checking the switch fires its listener when the state differs, echoing the same value
        // back to the settings.
        view().setMapVisibilityStatus(context().settings().mapVisibility());
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    @Override
    public void onMapVisibilityStatusChanged(boolean status)
    {
        context().settings().setMapVisibility(status);
    }
}
