/*
 * Controller for the About screen, which embeds a WebViewScreen that loads the about.html asset.
 * It intercepts three internal link URLs and routes them to the terms-and-conditions screen, the
 * external browser with the privacy policy address, or the email composer with the support
 * address. onActivate activates the base controller, then the web child, installs the link
 * callback and places the child's view inside AboutView's frame. onDeactivate shuts down in the
 * reverse order. The close button in the view reaches closeThis through onClose.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.R;
import com.evsania.s4h.contexts.CanOpenEmailComposer;
import com.evsania.s4h.contexts.CanOpenExternalBrowser;
import com.evsania.s4h.contexts.CloseThis;
import com.evsania.s4h.contexts.OptionsNavigation;

/** About screen controller. */
public class AboutScreen<
        ContextType extends
                HaveAndroidContext
                        & CloseThis
                        & CanOpenExternalBrowser
                        & OptionsNavigation
                        & CanOpenEmailComposer
>
    extends BasicViewController<ContextType, AboutView>
    implements AboutViewControllerInterface
{

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    protected AboutView spawnView() {
        return new AboutView(this);
    }

    @Override
    public void onClose() {
        context().closeThis();
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);

        // The Android context is captured once so the callback can resolve the URL and email
        // string resources.
        Context androidContext = context.androidContext();

        // web view
        _web.onActivate(context);
        // The callback returns true only for the three internal URLs, signalling that the link was
        // handled. Any other URL returns false and is left to the web screen.
        _web.setOverrideUrlCallback(url -> {
            boolean result = false;

            if (url.equals(URL_TAC)) {
                context().goToTermsAndConditions();
                result = true;
            }
            else
            if (url.equals(URL_PRIVACY_POLICY)) {
                context().openExternalBrowser(
                    androidContext.getString(R.string.external_privacy_policy_url)
                );
                result = true;
            }
            else
            if (url.equals(URL_EMAIL_CUSTOMER_SUPPORT)) {
                context().openEmailComposer(
                    androidContext.getString(R.string.customer_support_email)
                );
                result = true;
            }

            return result;
        });

        // The web child's view is attached only after the child is activated and its callback is
        // set.
        view().setWeb(_web.view().view());

    } // onActivate

    @Override
    public void onDeactivate() {
        // The child is deactivated before the base controller, the reverse of the activation
        // order.
        _web.onDeactivate();
        super.onDeactivate();
    }

    private final String ABOUT_ASSET_FILE           = "about.html";
    private final String URL_TAC                     = "internal:tac";
    private final String URL_PRIVACY_POLICY          = "internal:privacy_policy";
    private final String URL_EMAIL_CUSTOMER_SUPPORT  = "internal:email_customer_support";

    /**
     * The web child is created with the controller and reused on every activation.
     */
    private WebViewScreen<ContextType> _web = new WebViewScreen<>(ABOUT_ASSET_FILE);

}
