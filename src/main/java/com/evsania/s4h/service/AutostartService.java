/*
 * Checks the stored phone verification on autostart and starts the main service only if that check
 * allows it. If a verification code is stored, a notification is shown while
 * ServerRequestVerificator asks the server. On success EvsaniaService starts. On a server problem
 * it still starts while the verification has not expired; otherwise a failure notification is
 * shown and the app exits. Without a stored code the app exits at once.
 */
package com.evsania.s4h.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.s4h.R;
import com.evsania.s4h.activities.ExitActivity;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.service.verification.ServerRequestVerificator;
import com.evsania.s4h.utils.NotificationUtils;
import com.evsania.s4h.utils.VerificationUtils;

/**
 * Contains only minimal code required for running application -
 * verification.
 */
public class AutostartService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        SettingsManager settings = SettingsManager.instance(this);
        if(settings.codePhoneVerifiedWith().isPresent()) {
            NotificationUtils.showAutostartVerificationNotification(this);
            // Success runs startMainService directly; the lambda below handles any
            // ServerInteractionProblem.
            new ServerRequestVerificator(this, ApiProxy.instance()).verifyAction(
                    this::startMainService,
                    (ServerInteractionProblem e) -> {
                        NotificationUtils.removeAutostartVerificationNotification(this);
                        // A failed request is tolerated while the last verification is still
                        // valid, for example when the server is unreachable.
                        if(!VerificationUtils.isVerificationExpired(this)) {
                            startMainService();
                        }
                        else {
                            NotificationUtils.showVerificationFailedNotification(this, getString(R.string.push_verification_failed));
                            closeApp();
                        }
                    });
        }
        else {
            closeApp();
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    void startMainService() {
        // Removes the progress notification shown in onCreate before starting the main service.
        NotificationUtils.removeAutostartVerificationNotification(this);
        startService(new Intent(this, EvsaniaService.class));
    }

    private void closeApp() {
        ExitActivity.exitApplication(this);
    }
}
