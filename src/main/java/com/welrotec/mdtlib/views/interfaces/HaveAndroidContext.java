package com.welrotec.mdtlib.views.interfaces;

import android.content.Context;

/** Anything that can hand out the Android context it works in. */
public interface HaveAndroidContext {
    /**
     * The Android context this object works in, for reaching services and resources.
     */
    Context androidContext();
}
