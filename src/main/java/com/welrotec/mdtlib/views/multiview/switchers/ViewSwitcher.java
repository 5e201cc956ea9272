package com.welrotec.mdtlib.views.multiview.switchers;

import android.view.View;

/** Puts one view at a time into a place of a bigger layout. */
public interface ViewSwitcher {
    /** Shows the view in place of the one shown before; null leaves the place empty. */
    void switchTo(View view);
}
