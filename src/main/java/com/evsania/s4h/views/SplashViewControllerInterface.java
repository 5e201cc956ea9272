package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Splash screen
 */
public interface SplashViewControllerInterface extends HaveAndroidContext {
}
