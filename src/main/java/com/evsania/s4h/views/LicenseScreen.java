/*
 * Shows the license agreement with the terms-and-conditions page embedded, and reports the user's
 * choice to the startup context. A nested WebViewScreen shares this screen's activation lifecycle:
 * it is activated after this controller and its root view is placed into LicenseView's frame, then
 * deactivated before this controller.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.StartupNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.AssetNames;

/**
 * License agreement screen.
 * <p>
 * This screen shows license agreement, asks for confirmation or decline
 * and notifies parent context about the result.
 *
 */
public class LicenseScreen<ContextType extends HaveAndroidContext
                            & StartupNavigation>
extends BasicViewController<ContextType, LicenseView>
implements LicenseViewControllerInterface
{
    /**
     * Typed with "? super ContextType" so it can be activated with this screen's own context.
     */
    private final WebViewScreen<? super ContextType> _web = new WebViewScreen<>(AssetNames.TERMS_AND_CONDITIONS_ASSET_FILE);


    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    @Override
    protected LicenseView spawnView()
    {
        return new LicenseView(this);
    }

    @Override
    public void onConfirm()
    {
        // Acceptance is stored in settings before the context is told, so whatever the context
        // does next already sees the license as accepted.
        SettingsManager.instance(androidContext()).acceptLicence();
        context().onTermsAndConditionsConfirmed();
    }

    @Override
    public void onDecline()
    {
        // Declining stores nothing; it only asks the context to abort startup.
        context().abortStartup();
    }

    @Override
    public void onActivate(ContextType context)
    {
        super.onActivate(context);

        // The web screen is activated after super.onActivate, so view() already exists when the
        // web view is attached to it.
        _web.onActivate(context);
        view().setWeb(_web.view().view());
    }

    @Override
    public void onDeactivate()
    {
        // Teardown runs in reverse order: the embedded screen is deactivated before this
        // controller.
        _web.onDeactivate();
        super.onDeactivate();
    }
}
