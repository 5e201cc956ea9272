package com.welrotec.mdtlib.views.interfaces;

import android.view.View;

/** A screen's view object that owns one Android view tree. */
public interface HaveAndroidView {
    /** The root of the view tree; the same object for the whole life of this view. */
    View view();
}
