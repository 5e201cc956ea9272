/*
 * Supplies the page HTML and per-URL navigation decisions to WebViewView.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface WebViewViewControllerInterface extends HaveAndroidContext {
    boolean shouldOverride(String url);

    String html();
}
