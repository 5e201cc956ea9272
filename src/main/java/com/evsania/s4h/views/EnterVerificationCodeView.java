/*
 * Screen for typing a verification code. The done button in the layout forwards to the
 * controller's onDone, which can read the entered text through verificationCode() and call
 * showLoading for a progress spinner. For state saving, dumpState captures the current text in a
 * closure, and recallState applies it to a view.
 */
package com.evsania.s4h.views;

import android.widget.TextView;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;
import com.evsania.s4h.views.dialogs.Dialogs;

public class EnterVerificationCodeView extends BasicView<EnterVerificationCodeViewControllerInterface> implements StatefulView<RestoreStateClosure<EnterVerificationCodeView>> {

    private TextView _verificationCode;

    public EnterVerificationCodeView(EnterVerificationCodeViewControllerInterface controller) {
        super(controller, R.layout.view_enter_verification_code);

        // The handler reaches the controller through controller() when clicked, not through the
        // constructor argument.
        ViewClickHandler.catchClick(view(), R.id.done_button, () -> controller().onDone());

        _verificationCode = view().findViewById(R.id.verification_code);
    }

    public String verificationCode() {
        return _verificationCode.getText().toString();
    }

    @Override
    public RestoreStateClosure<EnterVerificationCodeView> dumpState() {
        return dumpState(this);
    }

    public Runnable showLoading() {
        return Dialogs.showProgressSpinner(view().getContext());
    }

    /**
     * The text is copied into a string at dump time, so later edits to the field do not change
     * what is restored. The closure gets its target view as an argument, so it can restore onto a
     * different instance.
     */
    private static RestoreStateClosure<EnterVerificationCodeView> dumpState(final EnterVerificationCodeView view) {
        final String verificationCodeValue = view._verificationCode.getText().toString();

        return new RestoreStateClosure<EnterVerificationCodeView>() {
            @Override
            public void recall(EnterVerificationCodeView view) {
                view._verificationCode.setText(verificationCodeValue);
            }
        };
    }

    @Override
    public void recallState(RestoreStateClosure<EnterVerificationCodeView> state) {
        state.recall(this);
    }

}
