/*
 * Decides whether the device's push token must be sent to the server, and if so returns a deferred
 * operation that binds the saved phone number to that token. updateIfNeeded returns empty unless a
 * token is present, differs from the last token recorded as sent, a phone number is stored and a
 * phone verification code is recorded. Applying the returned function with a callback starts the
 * server call. resendTokenToServer runs that same operation with a callback that ignores the
 * result.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.welrotec.mdtlib.functional.Either;
import com.welrotec.mdtlib.operation.Operation;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;

public final class ServerTokenUpdate {

    public static Optional<Function<Consumer<Either<ServerInteractionProblem, Object>>, Operation>> updateIfNeeded(
            SettingsManager settings, ApiProxy api, Optional<String> token
    ) {
        // Both sides are Optionals, so a present token is compared against the saved token wrapped
        // in an Optional; an identical saved token means nothing to do.
        if (!(
                token.isPresent()
                        && !settings.firebaseIdSentToServer().equals(token)
        )) return Optional.empty();

        Optional<String> phoneNo = settings.phoneNumber();
        if (!phoneNo.isPresent()) return Optional.empty();

        boolean verified = settings.codePhoneVerifiedWith().isPresent();
        if (!verified) return Optional.empty();

        // Values are read out before building the lambda, so the operation sends exactly what was
        // checked here.
        final String phoneNoVal = phoneNo.get();
        final String tokenVal = token .get();

        return Optional.of(
            (callback) -> api.bindUserToPushId(phoneNoVal, tokenVal, result -> {
                // The token is saved as sent only on success, so after a failure the check above
                // still sees a difference and a later call retries.
                if (result.right().isPresent()) {
                    settings.saveFirebaseIdSentToServer(tokenVal);
                }
                callback.accept(result);
            })
        );
    }

    public static void resendTokenToServer(
            SettingsManager settings, ApiProxy api, Optional<String> token
    ) {
        updateIfNeeded(settings, api, token).ifPresent(operation -> {
            // The result is discarded; a failed send is simply retried on the next call.
            operation.apply(e -> {});
        });
    }
}
