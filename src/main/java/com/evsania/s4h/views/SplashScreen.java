/*
 * Runs the phone verification request when the splash screen activates, and routes startup by its
 * outcome. onActivate reads the stored code, phone and user id from the settings and sends them
 * with device info to the API. On success it saves the returned verification data, then tells the
 * context the splash is done. Server errors show an exit dialog whose callback aborts startup,
 * while the no-connection case lets startup go on only if the stored verification has not expired.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.api.ApiServer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.domain.DeviceInfo;
import com.evsania.s4h.R;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.StartupNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.utils.VerificationUtils;
import com.evsania.s4h.views.dialogs.Dialogs;

/**
 * Splash screen
 */
public class SplashScreen<ContextType extends HaveAndroidContext & AppGlobalState & StartupNavigation>
        extends BasicViewController<ContextType, SplashView>
        implements SplashViewControllerInterface {

    @Override
    protected SplashView spawnView() {
        return new SplashView(this);
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onActivate(ContextType ctx) {
        super.onActivate(ctx);
        SettingsManager settings = context().settings();
        // Verification needs the code and phone saved earlier; a missing value throws instead of
        // sending a partial request.
        String code = settings.codePhoneVerifiedWith().orElseThrow(
                () -> new RuntimeException("Panic: we expected to have code here")
        );
        String phone = settings.phoneNumber().orElseThrow(
                () -> new RuntimeException("Panic: we expect to have phone here")
        );
        String userId = settings.userId();
        if (null == phone) {
            throw new RuntimeException("Panic: we expected to have phone here");
        }
        if (null == userId) {
            throw new RuntimeException("Panic: we expected to have userId here");
        }
        // The callback result r carries either a ServerInteractionProblem or a
        // VerificationResponse, and apply runs the matching branch; of the three error handlers,
        // the first two end startup with the exit dialog and the third falls back to offline
        // checking.
        terminateOnDeactivate(context().api().performVerification(phone, userId, code, DeviceInfo.query(),
                r -> r.apply(
                        (ServerInteractionProblem error) -> error.dispatch(message -> showExit(),
                                message -> showExit(),
                                this::onNoConnection),
                        (ApiServer.VerificationResponse result) -> {
                            // Saved before the context is told verification completed, so whatever
                            // it starts next reads the updated values.
                            settings.setVerificationData(result.verificationExpiry(),
                                    result.licenseExpiry(),
                                    result.activityNumber(),
                                    result.voiceMemoNumber(),
                                    result.alarmNumber(),
                                    result.arc(),
                                    result.pin());
                            ctx.onSplashCompletedVerification();
                        }
                )));
    }

    /**
     * Without a connection the previously stored verification decides: unexpired continues
     * startup, expired shows the exit dialog.
     */
    final void onNoConnection() {
        if (!VerificationUtils.isVerificationExpired(androidContext())) {
            context().onSplashCompletedVerification();
        } else {
            showExit();
        }
    }

    private void showExit() {
        Dialogs.showExitNotificationMessage(androidContext(),
                () -> context().abortStartup(),
                context().androidContext().getString(R.string.token_expired_exit));
    }
}
