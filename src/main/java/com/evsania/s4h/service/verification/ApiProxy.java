/*
 * Singleton front for ApiServer, created by init and returned by instance. Calling instance before
 * init throws IllegalStateException. Some requests are wrapped in a Supplier and passed to
 * ServerRequestVerificator.checkVerification, which decides how the request is issued. Connection
 * state, push binding, the verification SMS and performVerification go straight to ApiServer.
 * sendPosition skips verification when its type matches the alarm marker given to init.
 */
package com.evsania.s4h.service.verification;

import android.content.Context;
import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.welrotec.mdtlib.functional.Either;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.api.ApiServer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.debug.Logger;
import com.evsania.domain.DeviceInfo;
import com.evsania.domain.Location;

import java.util.Date;

public class ApiProxy {

    /**
     * Only init assigns this. Calling init again replaces the instance, but callers already
     * holding the old one keep using it.
     */
    private static ApiProxy _sharedInstance;

    private ApiServer _apiServer;

    private Context _context;
    private String _alarmMarker;
    /**
     * Built in the constructor and handed this proxy. Every verified request and postAlarm go
     * through it.
     */
    private ServerRequestVerificator _verificator;

    public static void init(final ApiServer apiServer, final Context context, final String alarmMarker)
    {
        _sharedInstance = new ApiProxy(apiServer, context, alarmMarker);
    }

    public static ApiProxy instance()
    {
        if (_sharedInstance == null)
        {
            throw new IllegalStateException("Init should be called first");
        }
        return _sharedInstance;
    }

    private ApiProxy(ApiServer apiServer, Context context, String alarmMarker)
    {
        _apiServer = apiServer;
        _context = context;
        _alarmMarker = alarmMarker;
        _verificator = new ServerRequestVerificator(_context, this);
    }

    /**
     * Passing a Supplier defers the server call. Whether and when it runs, and which Operation
     * comes back, depend on the verificator.
     */
    private Operation checkVerification(Supplier<Operation> action)
    {
        return _verificator.checkVerification(action);
    }

    public Subscription<Runnable> connectionActive() {
        return _apiServer.connectionActive();
    }

    public Operation sendPosition(final String phone,
                                  final String type,
                                  final Optional<Location> location,
                                  final Date activityTime,
                                  final Runnable onSuccess,
                                  final Runnable onFail)
    {
        // TextUtils.equals treats two nulls as equal. So if no marker was given and type is null,
        // the position is also sent unverified.
        if (TextUtils.equals(_alarmMarker, type))
        {
            // ignore verification in case of Alarm
            return _apiServer.sendPosition(phone, type, location, activityTime, onSuccess, onFail);
        }
        else {
            return checkVerification(() -> _apiServer.sendPosition(phone, type, location, activityTime, onSuccess, onFail));
        }
    }

    public void postAlarm()
    {
        // Sends no request itself. It only asks the verificator to re-verify if expired, with an
        // action that just logs.
        _verificator.verifyActionIfExpired(() -> {Logger.d("Api", "post alarm request verified");});
    }

    public Operation requestUserPin(final String userId,
                                           final String verificationCode,
                                           final Consumer<Either<ServerInteractionProblem, ApiServer.PinCodeResponse>> resultReceiver)
    {
        return checkVerification(() -> _apiServer.requestUserPin(userId, verificationCode, resultReceiver));
    }

    public Operation sendBatteryStatus(final int batteryLevel,
                                              final String phone,
                                              final Location location)
    {
        return checkVerification(() -> _apiServer.sendBatteryStatus(batteryLevel, phone, location));
    }

    public boolean isConnectionInUse() {
        return _apiServer.isConnectionInUse();
    }

    /**
     * Sent directly, without the verification check.
     */
    public Operation bindUserToPushId(String phoneNo, String firebaseId, Consumer<Either<ServerInteractionProblem, Object>> resultReceiver)
    {
        return _apiServer.bindUserToPushId(phoneNo, firebaseId, resultReceiver);
    }

    /**
     * Sent directly, like performVerification below, without going through checkVerification.
     */
    public Operation requestVerificationSms(final String number,
                                                   final String userId,
                                                   final Consumer<Either<ServerInteractionProblem, Object>> resultReceiver)
    {
        return _apiServer.requestVerificationSms(number, userId, resultReceiver);
    }

    public Operation performVerification(final String number,
                                                final String userId,
                                                final String verificationCode,
                                                final DeviceInfo deviceInfo,
                                                final Consumer<Either<ServerInteractionProblem, ApiServer.VerificationResponse>> resultReceiver)
    {
        return _apiServer.performVerification(number, userId, verificationCode, deviceInfo, resultReceiver);
    }
}
