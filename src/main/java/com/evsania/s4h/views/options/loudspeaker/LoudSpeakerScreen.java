/*
 * Keeps a loudspeaker switch in step with the stored loudspeaker setting. On activation the stored
 * flag is pushed into the view, and each later switch change is written straight back to the
 * settings.
 */
package com.evsania.s4h.views.options.loudspeaker;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;

public class LoudSpeakerScreen<ContextType extends HaveAndroidContext & HaveSettings>
    extends BasicViewController<ContextType, LoudSpeakerView>
    implements LoudSpeakerViewControllerInterface
{
    @Override
    protected LoudSpeakerView spawnView()
    {
        return new LoudSpeakerView(this);
    }

    @Override
    public void onActivate(ContextType context)
    {
        super.onActivate(context);
        // Setting the switch fires its change listener when the state differs, so the same value
        // is written back to the settings.
        view().setLoudspeakerStatus(context().settings().loudspeakerEnabled());
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    @Override
    public void onLoudSpeakerStatusChanged(boolean status)
    {
        context().settings().setLoudspeakerEnabled(status);
    }
}
