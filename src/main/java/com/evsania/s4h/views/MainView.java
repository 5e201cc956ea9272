/*
 * Root view for MainScreen: it inflates the main layout at construction and hands the base class a
 * switcher over the layout's view slot, where child screen views are swapped in. Saved state is a
 * closure that is applied back to this view on recall.
 */
package com.evsania.s4h.views;

import android.view.View;

import com.welrotec.mdtlib.utils.LayoutUtils;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.welrotec.mdtlib.views.multiview.MultiViewAppView;
import com.welrotec.mdtlib.views.multiview.switchers.DefaultViewSwitcher;
import com.welrotec.mdtlib.views.multiview.switchers.ViewSwitcher;
import com.evsania.s4h.R;

public class MainView
extends MultiViewAppView
implements StatefulView<RestoreStateClosure<MainView>>
{
    private final MainViewControllerInterface _controller;
    private final View _view;


    public MainView(MainViewControllerInterface controller)
    {
        _controller = controller;
        // Inflated once here, so view() and switcher() always work on the same layout instance.
        _view = LayoutUtils.inflateLayout(_controller.androidContext(), R.layout.view_main);
    }

    @Override
    public RestoreStateClosure<MainView> dumpState()
    {
        return dumpState(this);
    }

    private static RestoreStateClosure<MainView> dumpState(MainView view)
    {
        // TODO : do normal serialization
        return new RestoreStateClosure<MainView>()
        {
            @Override
            public void recall(MainView view)
            {

            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<MainView> state)
    {
        state.recall(this);
    }

    @Override
    protected ViewSwitcher switcher()
    {
        // A new switcher is built on each call, but it always targets the same view_slot
        // container.
        return new DefaultViewSwitcher(_view.findViewById(R.id.view_slot));
    }

    @Override
    public View view()
    {
        return _view;
    }
}
