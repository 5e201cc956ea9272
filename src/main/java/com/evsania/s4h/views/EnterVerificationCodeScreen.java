/*
 * Controller for the verification code step. On done it sends the typed code, the stored phone
 * number, the user id and device info to ApiProxy, inside a composite operation whose slave is
 * replaced as steps complete. A successful reply is stored in SettingsManager, and a push token
 * update may then run before the context is told the code was confirmed. A server error at either
 * step shows ServerErrorDialog and does not confirm. The spinner lasts until the composite ends.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.operation.CompositeOperation;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.api.ApiServer;
import com.evsania.domain.DeviceInfo;
import com.evsania.push.firebase.EvsaniaFirebaseInstanceIDService;
import com.evsania.s4h.R;
import com.evsania.s4h.contexts.StartupNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.system.remote_control.ServerTokenUpdate;

public class EnterVerificationCodeScreen<ContextType extends HaveAndroidContext & StartupNavigation> extends BasicViewController<ContextType, EnterVerificationCodeView>
    implements EnterVerificationCodeViewControllerInterface {

    @Override
    protected EnterVerificationCodeView spawnView() {
        return new EnterVerificationCodeView(this);
    }

    @Override
    public void onDone() {
        String code = view().verificationCode();
        Context ca = context().androidContext();
        SettingsManager sm = SettingsManager.instance(ca);
        ApiProxy api = ApiProxy.instance();
        terminateOnDeactivate(new CompositeOperation() {
            {
                // This requires a phone number saved by the number entry step, because get() on an
                // empty Optional throws.
                setSlave(api.performVerification(sm.phoneNumber().get(), sm.userId(), code, DeviceInfo.query(), resp -> resp.apply(
                        /* Left */
                        ServerErrorDialog.handle(R.string.need_connection_during_verificaion_process, androidContext()),

                        /* Right */
                        success -> onVerificationResult(success)
                )));
            }

            // The code and every response field are saved before any token work, so the
            // verification data is kept even if the token update later fails.
            private void onVerificationResult(ApiServer.VerificationResponse response) {
                sm.saveCodePhoneVerifiedWith(code);
                sm.setVerificationData(
                        response.verificationExpiry(),
                        response.licenseExpiry(),
                        response.activityNumber(),
                        response.voiceMemoNumber(),
                        response.alarmNumber(),
                        response.arc(),
                        response.pin()
                );
                // The launcher gets the same Left/Right callback shape as the verification
                // request, so a failure here also shows the connection dialog instead of
                // confirming.
                Optional<Operation> storeTokenBuilder = ServerTokenUpdate.updateIfNeeded(
                        sm, api, EvsaniaFirebaseInstanceIDService.token()).map(
                                opLauncher -> opLauncher.apply(resp -> resp.apply(
                                        /* Left */
                                        ServerErrorDialog.handle(R.string.need_connection_during_verificaion_process, androidContext()),

                                        /* Right */
                                        ignored -> onSuccess()
                                )));
                // An empty Optional means no token operation was built, and confirmation happens
                // at once. Otherwise the built operation becomes the new slave, so the composite
                // and the spinner last until the token request answers.
                if (storeTokenBuilder.isPresent()) {
                    setSlave(storeTokenBuilder.get());
                } else {
                    onSuccess();
                }
            }

            private void onSuccess() {
                context().onCodeConfirmed();
            }
        }).endedEvent().subscribe(view().showLoading());
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }
}
