package com.evsania.s4h.activities.lifecycle;

import android.os.Bundle;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;

/**
 * Create and destroy events of an activity. onCreate passes the saved state, which is null on a
 * first start.
 */
public interface ActivityLifecycle {
    /**
     * Subscribers receive the Bundle given to the activity's onCreate.
     */
    Subscription<Receiver<Bundle>> onCreate();
    Subscription<Runnable> onDestroy();
}
