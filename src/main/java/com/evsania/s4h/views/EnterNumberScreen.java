/*
 * Controller for the step where the user enters a phone number and user id. It fills the view with
 * credentials saved in SettingsManager. On done it validates the typed values, saves them, and
 * asks ApiProxy to send a verification SMS while a progress spinner shows. A server error is shown
 * through ServerErrorDialog, and success tells the navigation context that the number was entered.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.R;
import com.evsania.s4h.contexts.StartupNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.utils.StringUtils;

public class EnterNumberScreen<ContextType extends HaveAndroidContext & StartupNavigation> extends BasicViewController<ContextType, EnterNumberView> implements EnterNumberViewControllerInterface {

    @Override
    protected EnterNumberView spawnView() {
        return new EnterNumberView(this);
    }

    @Override
    public String phone() {
        // When no phone number is saved, this returns an empty string so the view can set it
        // directly.
        return SettingsManager.instance(context().androidContext()).phoneNumber().orElse("");
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public String userId() {
        return SettingsManager.instance(context().androidContext()).userId();
    }

    /**
     * The phone must pass StringUtils.onlyNumbers and have at least 11 characters, so a
     * 10-character number fails the length test. A user id made only of spaces counts as not
     * entered. Each failure shows its own error, and the checks stop at the first failure.
     */
    private boolean doCheck(String phone, String userId) {
        if (!StringUtils.onlyNumbers(phone) || phone.length() < 11) {
            view().showError(R.string.number_error_wrong_number);
            return false;
        }
        if (0 == userId.trim().length()) {
            view().showError(R.string.number_error_id_not_entered);
            return false;
        }
        return true;
    }

    @Override
    public void onDone() {
        String newPhone = view().phoneNumber();
        String newUserId = view().userId();
        Context ca = context().androidContext();
        if (doCheck(newPhone, newUserId)) {
            // Credentials are stored before the request, so they stay saved even if the SMS
            // request then fails.
            SettingsManager.instance(ca).setCredentials(newPhone, newUserId);
            // The request is tied to this screen's activation. The spinner appears at once, and
            // the Runnable it returns is subscribed to the request's ended event whichever branch
            // runs.
            terminateOnDeactivate(
                    ApiProxy.instance().requestVerificationSms(newPhone, newUserId, resp -> resp.apply(
                            /* Left */
                            ServerErrorDialog.handle(R.string.need_connection_during_verificaion_process, androidContext()),

                            /* Right */
                            ignored -> context().onNumberEntered()
                    ))
            ).endedEvent().subscribe(view().showLoading());
        }
    }

}
