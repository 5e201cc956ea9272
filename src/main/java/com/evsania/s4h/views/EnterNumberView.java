/*
 * Form view holding the phone number and user id fields. On creation it prefills both from the
 * controller and sends the done button to onDone. The controller then reads the text back through
 * phoneNumber and userId, and gives feedback through showError and showLoading. Its saved state is
 * the text of the two fields.
 */
package com.evsania.s4h.views;

import android.app.AlertDialog;
import android.widget.TextView;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;
import com.evsania.s4h.views.dialogs.Dialogs;

public class EnterNumberView extends BasicView<EnterNumberViewControllerInterface> implements StatefulView<RestoreStateClosure<EnterNumberView>> {
    private TextView _phoneNumber;
    private TextView _userId;

    public EnterNumberView(EnterNumberViewControllerInterface controller) {
        super(controller, R.layout.view_enter_number);

        ViewClickHandler.catchClick(view(), R.id.done_button, () -> controller().onDone());
        _phoneNumber = view().findViewById(R.id.phone_number);
        _userId = view().findViewById(R.id.user_id);
        // Prefill happens in the constructor, so state recalled later overwrites these values.
        _phoneNumber.setText(controller().phone());
        _userId.setText(controller().userId());
    }

    public String phoneNumber() {
        return _phoneNumber.getText().toString();
    }

    public String userId() {
        return _userId.getText().toString();
    }

    /**
     * Calling this displays the spinner right away. The returned Runnable is handed on for later
     * use, as EnterNumberScreen does by subscribing it to the operation's ended event.
     */
    public Runnable showLoading() {
        return Dialogs.showProgressSpinner(view().getContext());
    }

    public void showError(int msg) {
        new AlertDialog.Builder(view().getContext()).setTitle(R.string.enter_number_error_title).setMessage(msg).show();
    }

    @Override
    public RestoreStateClosure<EnterNumberView> dumpState() {
        return dumpState(this);
    }

    /**
     * The field texts are copied into strings now, so later edits don't change the snapshot.
     * Recall writes them into whichever view it is given, which can be a different instance.
     */
    private static RestoreStateClosure<EnterNumberView> dumpState(EnterNumberView view) {
        String auxPhone = view._phoneNumber.getText().toString();
        String auxUserId = view._userId.getText().toString();

        return new RestoreStateClosure<EnterNumberView>() {
            @Override
            public void recall(EnterNumberView recalledView) {
                recalledView._phoneNumber.setText(auxPhone);
                recalledView._userId.setText(auxUserId);
            }
        };
    }


    @Override
    public void recallState(RestoreStateClosure<EnterNumberView> state) {
        state.recall(this);
    }

}
