/*
 * Shows the PIN supplied by its controller in a text field, and forwards taps on the request
 * button to the controller's onPinRequested. The text is refreshed only when update is called.
 * Dumping and recalling state carry nothing over.
 */
package com.evsania.s4h.views.options.userpin;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class UserPinView extends BasicView<UserPinViewControllerInterface> implements StatefulView<RestoreStateClosure<UserPinView>> {
    private final TextView _pinCode;

    public UserPinView(UserPinViewControllerInterface controller) {
        super(controller, R.layout.view_user_pin);

        ViewClickHandler.catchClick(view(), R.id.userpin_request_pin, controller()::onPinRequested);

        _pinCode = view().findViewById(R.id.pin_code);
    }

    public void update() {
        // While the controller has no PIN, as during a request, the requesting_pin string is shown
        // instead.
        _pinCode.setText(controller().userPin().orElse(view().getContext().getString(R.string.requesting_pin)));
    }

    @Override
    public RestoreStateClosure<UserPinView> dumpState() {
        return dumpState(this);
    }

    private static RestoreStateClosure<UserPinView> dumpState(final UserPinView originalView) {
        return newView -> {
        };
    }

    @Override
    public void recallState(RestoreStateClosure<UserPinView> state) {
    }

    private Button requestPin() {
        return view().findViewById(R.id.userpin_request_pin);
    }
}
