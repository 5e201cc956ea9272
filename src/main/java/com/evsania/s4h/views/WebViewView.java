/*
 * Web view whose layout root is an Android WebView, filled once at construction with the
 * controller's generated HTML. Link clicks go to the controller's shouldOverride, and the view
 * keeps no state to restore.
 */
package com.evsania.s4h.views;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class WebViewView
        extends BasicView<WebViewViewControllerInterface>
        implements StatefulView<RestoreStateClosure<WebViewView>> {

    public WebViewView(WebViewViewControllerInterface controller) {
        super(controller, R.layout.view_web_view);

        WebView webView = (WebView) view();
        // Loads the HTML as in-memory data; html() is called here, so the controller's context
        // must already be set when the view is created.
        webView.loadDataWithBaseURL("fake://not/needed", controller().html(), "text/html", "utf-8", "");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, String url) {

                // Returning true stops the WebView from loading the URL; false lets it navigate.
                return controller().shouldOverride(url);
            }
        });
    }

    @Override
    public RestoreStateClosure<WebViewView> dumpState() {
        return WebViewView.dumpState(this);
    }

    private static RestoreStateClosure<WebViewView> dumpState(WebViewView v) {
        return new RestoreStateClosure<WebViewView>() {
            @Override
            public void recall(WebViewView other) {
            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<WebViewView> restoreStateClosure) {
        restoreStateClosure.recall(this);
    }
}
