/*
 * Callbacks the loudspeaker view needs: an Android context and switch-change notification.
 */
package com.evsania.s4h.views.options.loudspeaker;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface LoudSpeakerViewControllerInterface extends HaveAndroidContext
{
    void onLoudSpeakerStatusChanged(boolean status);
}
