/*
 * Callbacks the verification-code view needs: a done action plus an Android context.
 */
package com.evsania.s4h.views;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

public interface EnterVerificationCodeViewControllerInterface extends HaveAndroidContext {

    void onDone();
}
