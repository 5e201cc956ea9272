package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * The main view needs only an Android context from its controller.
 */
public interface MainViewControllerInterface
extends HaveAndroidContext
{
    // TODO: getters for slave view controllers
}
