/*
 * Asks for a PIN before opening a protected options screen. The PinProtectedScreen given at
 * construction supplies both the expected code, read from settings, and the target to open.
 */
package com.evsania.s4h.views.options.pin;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.CloseThis;
import com.evsania.s4h.contexts.HaveSettings;
import com.evsania.s4h.contexts.OptionsNavigation;

public class OptionsPinScreen<ContextType extends HaveAndroidContext & OptionsNavigation & HaveSettings & CloseThis> extends BasicViewController<ContextType, OptionsPinView> implements OptionsPinViewControllerInterface {

    private final OptionsNavigation.PinProtectedScreen _pin;
    public OptionsPinScreen(OptionsNavigation.PinProtectedScreen pin) {
        // Fails at construction rather than at the first entered PIN.
        if (pin == null)
            throw new NullPointerException("pin can't be null");

        _pin = pin;
    }

    @Override
    protected OptionsPinView spawnView() { return new OptionsPinView(this); }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public void onPinEntered(String code) {
        if (code == null)
            throw new NullPointerException("code can't be null");

        // The match is exact, with no trimming. For example, a stored "1234" and an entered "1243"
        // take the else branch.
        if (_pin.code(context().settings()).equals(code)) {
            // The target receives the context before this screen is closed, so it can open while
            // this screen is still current.
            _pin.target().receive(context());
            context().closeThis();
        }
        else {
            view().showIncorrectPinError();
            // The error toast is shown and the field is emptied, leaving this screen open for
            // another try.
            view().clear();
        }
    }
}
