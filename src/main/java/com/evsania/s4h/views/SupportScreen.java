/*
 * Controller for the support screen, which wraps a WebViewScreen showing the support.html asset
 * and closes through the context. Activation activates the nested web controller with the same
 * context and places its view in the support layout; deactivation stops the web controller first,
 * reversing that order.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.CloseThis;

/**
 * Support screen
 */
public class SupportScreen<ContextType extends HaveAndroidContext & CloseThis>
        extends BasicViewController<ContextType, SupportView>
        implements SupportViewControllerInterface {

    private WebViewScreen<? super ContextType> _web;
    private String SUPPORT_ASSET_FILE = "support.html";


    public SupportScreen() {
        _web = new WebViewScreen<>(SUPPORT_ASSET_FILE);
    }

    @Override
    protected SupportView spawnView() {
        return new SupportView(this);
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onClose() {
        context().closeThis();
    }

    @Override
    public void onActivate(ContextType ctx) {
        super.onActivate(ctx);
        _web.onActivate(ctx);
        // Each activation adds the web controller's view to the frame.
        view().setWeb(_web.view().view());
    }

    @Override
    public void onDeactivate() {
        _web.onDeactivate();
        super.onDeactivate();
    }
}
