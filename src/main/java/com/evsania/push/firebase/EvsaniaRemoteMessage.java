/*
 * Holds a push message's extracted body text together with the RemoteMessage it came from, as
 * handed to push subscribers. Both fields are final. The nested Builder starts empty or copies an
 * existing instance, lets either field be replaced, and builds a new instance from whatever it
 * holds, nulls included.
 */
package com.evsania.push.firebase;

import com.google.firebase.messaging.RemoteMessage;

public final class EvsaniaRemoteMessage {

  private final String _messageString;

  public String messageString() {
    return _messageString;
  }

  private final RemoteMessage _originalMessage;

  public RemoteMessage originalMessage() {
    return _originalMessage;
  }

  public EvsaniaRemoteMessage(String messageString, RemoteMessage originalMessage) {
    this._messageString = messageString;
    this._originalMessage = originalMessage;
  }

  public static final class Builder {

    private String _messageString;
    private RemoteMessage _originalMessage;

    public Builder() {}

    /**
     * Reads the private fields directly, so the copy starts with the same string and message
     * references as the source.
     */
    public Builder(EvsaniaRemoteMessage originalObject) {
      this._messageString = originalObject._messageString;
      this._originalMessage = originalObject._originalMessage;
    }

    public Builder setMessageString(String messageString) {
      this._messageString = messageString;
      return this;
    }

    public Builder setOriginalMessage(RemoteMessage originalMessage) {
      this._originalMessage = originalMessage;
      return this;
    }

    public EvsaniaRemoteMessage build() {
      return new EvsaniaRemoteMessage(_messageString, _originalMessage);
    }
  }

  @Override
  public String toString() {
    return "EvsaniaRemoteMessage{" + "_messageString = " + _messageString + ", _originalMessage = " + _originalMessage + "}";
  }

}
