/*
 * Relays Firebase instance-ID token refreshes to listeners in the same process. On each refresh it
 * logs the current token, or a placeholder when there is none. It then posts a shared static
 * subscription through CTHandler, and subscribers read the new value through token().
 */
package com.evsania.push.firebase;

import com.annimon.stream.Optional;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.debug.Logger;

public class EvsaniaFirebaseInstanceIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    final String token = token().orElse(" - no token -");
    Logger.d(getClass().getSimpleName(), "Refreshed token: " + token);

    CTHandler.get().post(mOnNewToken);
  }

  public static Subscription<Runnable> onNewToken() { return mOnNewToken; }
    public static Optional<String> token() { return Optional.ofNullable(FirebaseInstanceId.getInstance().getToken()); }

    /**
     * Static, so subscribers registered once from the application stay attached whichever service
     * instance the platform creates.
     */
    private static RunnableSubscription mOnNewToken = new RunnableSubscription();

}
