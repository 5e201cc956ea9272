/*
 * View for the support screen, inflated from view_support, with a close button that calls the
 * controller's onClose and a frame that receives the embedded web view. It saves no state: the
 * closure from dumpState has an empty recall.
 */
package com.evsania.s4h.views;

import android.view.View;
import android.view.ViewGroup;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

/**
 * Support screen
 */
public class SupportView
        extends BasicView<SupportViewControllerInterface>
        implements StatefulView<RestoreStateClosure<SupportView>> {

    public SupportView(SupportViewControllerInterface controller) {
        super(controller, R.layout.view_support);
        ViewClickHandler.catchClick(view(), R.id.close_button, () -> controller().onClose());
    }

    /**
     * Looks up the web_view_frame container and appends the given view; each call adds one more
     * child.
     */
    public void setWeb(View web) {
        ((ViewGroup) view().findViewById(R.id.web_view_frame)).addView(web);
    }

    @Override
    public RestoreStateClosure<SupportView> dumpState() {
        return SupportView.dumpState(this);
    }

    private static RestoreStateClosure<SupportView> dumpState(SupportView v) {
        return new RestoreStateClosure<SupportView>() {
            @Override
            public void recall(SupportView other) {
            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<SupportView> restoreStateClosure) {
        restoreStateClosure.recall(this);
    }
}
