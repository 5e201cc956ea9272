/*
 * View for the connecting-service screen, inflated from its layout with no listeners and no
 * fields. A dumped state restores nothing.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class ConnectingServiceView extends BasicView<ConnectingServiceViewControllerInterface> implements StatefulView<RestoreStateClosure<ConnectingServiceView>> {

    public ConnectingServiceView(ConnectingServiceViewControllerInterface controller) {
        super(controller, R.layout.view_connecting_service);
    }

    @Override
    public RestoreStateClosure<ConnectingServiceView> dumpState() {
        return dumpState(this);
    }

    /**
     * The static helper ignores its argument, and the returned closure captures nothing and has an
     * empty recall, so dumping and then recalling state has no visible effect.
     */
    private static RestoreStateClosure<ConnectingServiceView> dumpState(ConnectingServiceView view) {
        return new RestoreStateClosure<ConnectingServiceView>() {
            @Override
            public void recall(ConnectingServiceView view) {
            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<ConnectingServiceView> state) {
        state.recall(this);
    }

}
