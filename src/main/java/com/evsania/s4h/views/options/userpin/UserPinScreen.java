/*
 * Fetches the user's PIN from the server and hands it to UserPinView for display. Activation and a
 * press of the view's request button both go through requestPin, which sends the stored user id
 * and phone verification code to the API and records the result in _pin. The view reads that value
 * through userPin and redraws whenever updateView is called. The _requestingPin flag is shared by
 * the request path, its callbacks and onDeactivate, and lets only one request run at a time.
 */
package com.evsania.s4h.views.options.userpin;

import android.content.Context;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.functional.Either;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.api.ApiServer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.s4h.R;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.views.ServerErrorDialog;

import lombok.val;

public class UserPinScreen<ContextType extends HaveAndroidContext & AppGlobalState>
        extends BasicViewController<ContextType, UserPinView>
        implements UserPinViewControllerInterface {
    /**
     * Null while a request runs, so the view shows its placeholder; afterwards it holds the PIN or
     * the failure text.
     */
    private String _pin;
    /**
     * Set before a request starts, and cleared in each completion path and on deactivation.
     */
    private boolean _requestingPin;

    @Override
    protected UserPinView spawnView() {
        return new UserPinView(this);
    }

    @Override
    public void onActivate(ContextType context) {
        super.onActivate(context);
        requestPin();
    }

    @Override
    public void onDeactivate() {
        // A request still in flight is terminated here and never answers, so the next activation,
        // as when the screen is turned, asks again.
        _requestingPin = false;
        super.onDeactivate();
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onPinRequested() {
        requestPin();
    }

    @Override
    public Optional<String> userPin() {
        return Optional.ofNullable(_pin);
    }

    private void requestPin() {
        // Repeated presses while a request runs are ignored, because the second call finds the
        // flag already set.
        if (!_requestingPin) {
            _requestingPin = true;
            _pin = null;
            updateView();
            val settings = context().settings();
            val userId = settings.userId();
            // With no verification code present nothing is sent, and the PIN shows the failure.
            settings.codePhoneVerifiedWith().ifPresentOrElse(verifiedWithCode ->
                terminateOnDeactivate(context().api().requestUserPin(userId, verifiedWithCode,
                        codeResponse -> {
                            _requestingPin = false;
                            _pin = codeResponse.map(left -> androidContext().getString(R.string.failed_to_get_pin),
                                                    right -> right.pin());
                            codeResponse.apply(ServerErrorDialog.handle(R.string.no_connection, androidContext()),
                                               right -> {});
                            updateView();
                        })), () -> {
                    _requestingPin = false;
                    _pin = androidContext().getString(R.string.failed_to_get_pin);
                    updateView();
                });
        }
    }

    private void updateView() {
        // A null view is skipped, and the result then stays only in _pin until the next update.
        Optional.ofNullable(view()).ifPresent(UserPinView::update);
    }
}
