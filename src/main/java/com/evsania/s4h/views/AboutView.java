/*
 * Inflates the view_about layout and sends close-button clicks to the controller's onClose. It
 * exposes a frame into which the controller places the web view. Its state dump returns a closure
 * whose recall does nothing, so restoring state leaves the view as it is.
 */
package com.evsania.s4h.views;

import android.view.View;
import android.view.ViewGroup;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

/** About screen view. */
public class AboutView
    extends BasicView<AboutViewControllerInterface>
    implements StatefulView<RestoreStateClosure<AboutView>>
{
    public AboutView(AboutViewControllerInterface controller) {
        super(controller, R.layout.view_about);

        ViewClickHandler.catchClick(
            view(), R.id.close_button,
            () -> controller().onClose()
        );
    }

    public void setWeb(View webView) {
        // The web view is appended as a child of the layout's web_view_frame container.
        ViewGroup frame = view().findViewById(R.id.web_view_frame);
        frame.addView(webView);
    }

    @Override
    public RestoreStateClosure<AboutView> dumpState() {
        return dumpState(this);
    }

    private static RestoreStateClosure<AboutView> dumpState(AboutView thiz) {
        return new RestoreStateClosure<AboutView>() {
            @Override
            public void recall(AboutView anotherThis) {

            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<AboutView> state) {
        state.recall(this);
    }
}
