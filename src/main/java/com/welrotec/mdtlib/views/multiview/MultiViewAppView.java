package com.welrotec.mdtlib.views.multiview;

import android.view.View;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidView;
import com.welrotec.mdtlib.views.multiview.switchers.ViewSwitcher;

/** View of a {@link MultiViewContoller}: a frame with a place for the current child's view. */
public abstract class MultiViewAppView implements HaveAndroidView {
    /** Switcher of the place where the child views go. */
    protected abstract ViewSwitcher switcher();

    /**
     * Redeclared abstract; the root returned here holds the place the switcher fills.
     */
    @Override
    public abstract View view();
}
