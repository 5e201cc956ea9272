/*
 * Main activity that hosts a view controller and gives it a context object bundling navigation,
 * menu, settings, API and lock-screen hooks. Static helpers start a new instance around a given
 * controller through the inherited startWithController, with the last flag false or, for
 * startOrUpWithController, true. createContext builds the anonymous context whose methods act on
 * this activity instance: its window, its options menu, finish, and starting OptionsActivity on
 * the options root screen.
 */
package com.evsania.s4h.activities;

import android.content.Context;
import android.view.WindowManager;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.welrotec.mdtlib.views.interfaces.ViewController;
import com.evsania.s4h.MenuDisplay;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.AppNavigation;
import com.evsania.s4h.contexts.LockScreenVisibility;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.utils.TelephonyUtils;
import com.evsania.s4h.views.options.root.OptionsRootScreen;

public class EvsaNiaActivity extends BaseEvsaNiaActivity<EvsaNiaActivity.EvsaniaActivityContext> {

    /**
     * Combined window flags that let the window show over the lock screen, switch the screen on
     * and dismiss the keyguard; they are only added when a controller calls
     * enableLockScreenVisibility.
     */
    private static final int LOCK_SCREEN_VISIBILITY = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    public interface EvsaniaActivityContext
            extends HaveAndroidContext, AppNavigation, MenuDisplay, AppGlobalState, LockScreenVisibility {}

    /**
     * Instance helper that starts another EvsaNiaActivity from this one, with the last argument
     * set to false.
     */
    private void startWithController(final ViewController<? super EvsaniaActivityContext> viewController) {
        startWithController(EvsaNiaActivity.this, EvsaNiaActivity.class, Optional.of(viewController), false);
    }

    public static void startWithController(final Context context, final ViewController<? super EvsaniaActivityContext> viewController) {
        startWithController(context, EvsaNiaActivity.class, Optional.of(viewController), false);
    }

    public static void startOrUpWithController(final Context context, final ViewController<? super EvsaniaActivityContext> viewController) {
        startWithController(context, EvsaNiaActivity.class, Optional.of(viewController), true);
    }

    @Override
    protected EvsaniaActivityContext createContext() {
        return new EvsaniaActivityContext() {
            @Override
            public void enableLockScreenVisibility() {
                getWindow().addFlags(LOCK_SCREEN_VISIBILITY);
            }

            @Override
            public SettingsManager settings() {
                return SettingsManager.instance(EvsaNiaActivity.this);
            }

            @Override
            public ApiProxy api() {
                return ApiProxy.instance();
            }

            @Override
            public boolean isTelephonyAvailable() {
                // Uses this activity as the Android context, so the check needs no stored state.
                return TelephonyUtils.isTelephonyAvailable(androidContext());
            }

            @Override
            public void menuUpdated() {
                // Makes Android rebuild the options menu, so a controller that changed menu state
                // gets its items recreated.
                supportInvalidateOptionsMenu();
            }

            @Override
            public Context androidContext() {
                return EvsaNiaActivity.this;
            }

            @Override
            public void closeThis() {
                finish();
            }

            @Override
            public void goToOptionsRoot() {
                // Options are opened in a separate OptionsActivity hosting the root options
                // screen; this activity is not finished here.
                OptionsActivity.startWithController(androidContext(), new OptionsRootScreen());
            }
        };
    }
}
