/*
 * Builds the license layout and sends taps on its confirm and decline buttons to the controller's
 * onConfirm and onDecline. The controller supplies the web content view through setWeb, which puts
 * it inside the layout's web frame. State saving is done through a restore closure that is applied
 * back to the view.
 */
package com.evsania.s4h.views;

import android.view.View;
import android.view.ViewGroup;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class LicenseView
extends BasicView<LicenseViewControllerInterface>
implements StatefulView<RestoreStateClosure<LicenseView>>
{
    public LicenseView(LicenseViewControllerInterface controller)
    {
        // The base class inflates the layout, so view() can be used right after this call.
        super(controller, R.layout.view_license);

        ViewClickHandler.catchClick(view(), R.id.confirm_button, () -> controller().onConfirm());
        ViewClickHandler.catchClick(view(), R.id.decline_button, () -> controller().onDecline());
    }

    /**
     * Each call adds another child to the frame, and Android's addView throws if the given view
     * already has a parent.
     */
    public void setWeb(View view)
    {
        ((ViewGroup)view().findViewById(R.id.web_view_frame)).addView(view);
    }

    @Override
    public RestoreStateClosure<LicenseView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<LicenseView> dumpState(LicenseView view)
    {
        // TODO : do normal serialization
        return new RestoreStateClosure<LicenseView>()
        {
            @Override
            public void recall(LicenseView view)
            {

            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<LicenseView> state)
    {
        state.recall(this);
    }
}
