/*
 * Receives Firebase push messages and takes the string stored under the "body" data key. It wraps
 * that string with the full RemoteMessage and, through CTHandler, posts its delivery to the
 * receivers registered on a static subscription.
 */
package com.evsania.push.firebase;

import com.annimon.stream.Optional;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.debug.Logger;

public class EvsaniaFirebaseMessagingService extends FirebaseMessagingService {

  private static final String MESSAGE_KEY = "body";
  private static final String TAG = "FirebaseMsgService";

  public EvsaniaFirebaseMessagingService() {
    super();
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Logger.d(TAG, "From: " + remoteMessage.getFrom());

    // If a message has no data map or no "body" entry, it is only logged: nothing is posted and no
    // receiver is called.
    Optional.ofNullable(remoteMessage.getData())
        .flatMap(data -> Optional.ofNullable(data.get(MESSAGE_KEY)))
        .ifPresent(
            body ->
                CTHandler.get()
                    .post(
                        () -> {
                          mOnMessageReceived.receive(new EvsaniaRemoteMessage(body, remoteMessage));
                        }));
  }

  public static Subscription<Receiver<EvsaniaRemoteMessage>> onMessageReceived() {
    return mOnMessageReceived;
  }

  /**
   * Static, so a receiver subscribed at application start stays in place across service instances.
   */
  private static ReceiverSubscription<EvsaniaRemoteMessage> mOnMessageReceived =
      new ReceiverSubscription<>();
}
