/*
 * Supplies the Endpoint for each server operation, so callers get addresses without building them.
 */
package com.evsania.api;

public interface Urls {

    public Endpoint phoneVerificationUrl();
    public Endpoint sendPositionUrl();
    public Endpoint rawMessage();
    public Endpoint bindUserToPushId();
    public Endpoint requestVerificationSms();
    public Endpoint requestPinCode();
}
