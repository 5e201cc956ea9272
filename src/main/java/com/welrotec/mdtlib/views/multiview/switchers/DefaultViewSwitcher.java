package com.welrotec.mdtlib.views.multiview.switchers;

import android.view.View;
import android.view.ViewGroup;

/** Replaces the whole content of a container with the given view, stretched to fill it. */
public class DefaultViewSwitcher implements ViewSwitcher {
    private final ViewGroup _container;

    public DefaultViewSwitcher(ViewGroup container) {
        _container = container;
    }

    @Override
    public void switchTo(View view) {
        // Cleared first; a view that was already in this container is detached here, so the parent
        // check below finds none.
        _container.removeAllViews();
        if (view != null) {
            // A view still attached elsewhere can't be added; take it from its old parent.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Any layout params the view brought along are replaced: it always fills the
            // container.
            _container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
