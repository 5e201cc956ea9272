/*
 * Base activity that exposes its create and destroy callbacks as subscriptions and intercepts the
 * app-in-background broadcast while it is resumed. onCreate and onDestroy are final, so subclasses
 * hook them only through lifecycle(). onCreate subscribers get the saved state after the
 * superclass has built the activity, and onDestroy subscribers run before the superclass tears it
 * down. onResume registers a fresh BackgroundNotificator and onPause unregisters and clears it.
 * When the broadcast carries the verification source key, the receiver stops the foreground
 * service and shows an exit dialog whose action exits the app.
 */
package com.evsania.s4h.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.welrotec.mdtlib.views.ViewControllerActivity;
import com.evsania.s4h.R;
import com.evsania.s4h.activities.lifecycle.ActivityLifecycle;
import com.evsania.s4h.views.dialogs.Dialogs;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.system.AppInBackgroundReceiver;

public abstract class BaseEvsaNiaActivity<ContextType> extends ViewControllerActivity<ContextType> {

    /**
     * Ordered-broadcast priority: a higher value makes this receiver get the broadcast before
     * lower-priority receivers, so it can abort it before they see it.
     */
    private static final int NOTIFICATION_INTERCEPTOR_PRIORITY = 100;
    private BackgroundNotificator _backgroundNotificator;
    private final RunnableSubscription mOnDestroy = new RunnableSubscription();
    private final ReceiverSubscription<Bundle> mOnCreate = new ReceiverSubscription<>();

    protected BaseEvsaNiaActivity() {
        super();
    }

    /**
     * Each call builds a new wrapper, but every wrapper hands out the same two subscription
     * fields, so subscribers added through any of them are fired by onCreate and onDestroy.
     */
    protected final ActivityLifecycle lifecycle() {
        return new ActivityLifecycle() {
            @Override
            public Subscription<Receiver<Bundle>> onCreate() {
                return mOnCreate;
            }

            @Override
            public Subscription<Runnable> onDestroy() {
                return mOnDestroy;
            }
        };
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOnCreate.receive(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter backgroundBroadcastFilter = new IntentFilter(AppInBackgroundReceiver.BACKGROUND_RECIVER);
        backgroundBroadcastFilter.setPriority(NOTIFICATION_INTERCEPTOR_PRIORITY);

        _backgroundNotificator = new BackgroundNotificator();
        // Android 13 added the export flag; RECEIVER_NOT_EXPORTED keeps broadcasts sent by other
        // apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_backgroundNotificator, backgroundBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_backgroundNotificator, backgroundBroadcastFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_backgroundNotificator != null) {
            unregisterReceiver(_backgroundNotificator);
            _backgroundNotificator = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_backgroundNotificator != null){
            unregisterReceiver(_backgroundNotificator);
        }
    }

    @Override
    public final void onDestroy() {
        mOnDestroy.run();
        super.onDestroy();
    }

    private class BackgroundNotificator extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The broadcast is aborted for every source key, so while an activity is resumed no
            // lower-priority receiver of it runs, even when no dialog is shown.
            abortBroadcast();
            final String sourceKey = intent.getStringExtra(AppInBackgroundReceiver.SOURCE_KEY);

            if (TextUtils.equals(sourceKey, "com.evsania.s4h.service.verification.Verification.NOTIFICATION")) {
                String message = intent.getStringExtra("com.evsania.s4h.service.verification.Verification.VERIFICATION_FAIL_MESSAGE_KEY");

                // A missing failure message falls back to the token-expired text, so the dialog
                // never shows null.
                if (message == null) {
                    message = context.getString(R.string.token_expired_exit);
                }

                sendBroadcast(new Intent(EvsaniaService.ACTION_STOP_FOREGROUND));

                Dialogs.showExitNotificationMessage(
                        BaseEvsaNiaActivity.this,
                        () -> ExitActivity.exitApplication(BaseEvsaNiaActivity.this),
                        message
                );
            }
        }
    }
}
