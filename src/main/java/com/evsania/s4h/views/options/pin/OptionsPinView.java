/*
 * Gives a PIN entry field with a done button that hands the typed text to the controller. It can
 * show a wrong-code toast and empty the field. Its saved state is the typed text, which is carried
 * over to a new view instance.
 */
package com.evsania.s4h.views.options.pin;

import android.widget.EditText;
import android.widget.Toast;

import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;

public class OptionsPinView extends BasicView<OptionsPinViewControllerInterface> implements StatefulView<RestoreStateClosure<OptionsPinView>> {

    private final EditText _code;

    public OptionsPinView(OptionsPinViewControllerInterface controller) {
        super(controller, R.layout.view_options_pin);
        _code = view().findViewById(R.id.pin_edit);
        ViewClickHandler.catchClick(view(), R.id.done, () -> controller.onPinEntered(code()));
    }

    /**
     * Returns the field's current text, which is "" when nothing is typed.
     */
    private String code() { return _code.getText().toString(); }

    public void showIncorrectPinError() {
        Toast.makeText(controller().androidContext(), R.string.pin_code_wrong_code, Toast.LENGTH_SHORT).show();
    }

    public void clear() {
        _code.getText().clear();
    }

    /**
     * The closure captures only the copied string, not the original view, and writes it into the
     * new view's field on recall.
     */
    private static RestoreStateClosure<OptionsPinView> dumpState(OptionsPinView originalView) {
        String code = originalView.code();

        return newView -> {
            newView._code.setText(code);
        };
    }

    @Override
    public RestoreStateClosure<OptionsPinView> dumpState() {
        return OptionsPinView.dumpState(this);
    }

    @Override
    public void recallState(RestoreStateClosure<OptionsPinView> state) {
        state.recall(this);
    }
}
