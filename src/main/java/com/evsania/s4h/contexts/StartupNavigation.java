/*
 * Callbacks fired as startup steps complete, plus one that aborts startup.
 */
package com.evsania.s4h.contexts;

public interface StartupNavigation {
    void onSplashCompletedVerification();
    void onCodeConfirmed();
    void onNumberEntered();
    void onTermsAndConditionsConfirmed();

    void abortStartup();
}
