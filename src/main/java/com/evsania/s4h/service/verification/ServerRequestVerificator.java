package com.evsania.s4h.service.verification;

import android.content.Context;
import android.content.Intent;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.welrotec.mdtlib.functional.Either;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.operation.SimpleOperation;
import com.evsania.api.ApiServer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.domain.DeviceInfo;
import com.evsania.s4h.R;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.utils.VerificationUtils;

public class ServerRequestVerificator {

	public static final String VERIFICATION_FAIL_MESSAGE_KEY =
			"com.evsania.s4h.service.verification.Verification.VERIFICATION_FAIL_MESSAGE_KEY";

	public static final String VERIFICATION_NOTIFICATION_SOURCE =
			"com.evsania.s4h.service.verification.Verification.NOTIFICATION";

	private Context _context;

	private ApiProxy _apiProxy;

	public ServerRequestVerificator(Context context, ApiProxy apiProxy) {
		_context = context;
		_apiProxy = apiProxy;
	}

	/**
	 * This method self-verify if it needed and runs action then
	 * @param action - include one or more actions with server
	 * @return the action Operation
	 */
	public Operation checkVerification(Supplier<Operation> action) {
		return verifyOperation(action);
	}

	/**
	 * This method self-verify if it needed and runs action then
	 * @param action - include one or more actions with server
	 */
	public void verifyActionIfExpired(Runnable action) {
		// Runs at once while the stored verification is still valid; otherwise it verifies first
		// and drops the action if verification fails.
		if (!isExpired()) {
			action.run();
		} else {
			verificate(Optional.of(response -> action.run()),
					Either.left(Optional.empty())
			);
		}
	}

	/**
	 * This method self-verify and runs action then
	 * @param action - include one or more actions with server
	 */
	public void verifyAction(Runnable action, Consumer<ServerInteractionProblem> failHandler) {
		// Always verifies, even if the current verification has not expired.
		verificate(Optional.of(response -> action.run()), Either.right(failHandler));
	}

	/**
	 * This method self-verify server. If verification fail - a failure broadcast is sent.
	 * @param failMessage - error text sent with the failure broadcast
	 */
	public Operation performVerification(String failMessage) {
		return verificate(Optional.empty(), Either.left(Optional.ofNullable(failMessage)));
	}

	private Operation verificate(Optional<Consumer<ApiServer.VerificationResponse>> onSuccess,
	                                   Either<Optional<String>, Consumer<ServerInteractionProblem>> onFailure) {
		SettingsManager sm = SettingsManager.instance(_context);
		// Throws before any request is made if no phone number or verification code is stored, so
		// callers must only verify after registration.
		String phoneNumber = sm.phoneNumber().orElseThrow(() -> new IllegalStateException(
				"Phone number should be setted"));
		String userId = sm.userId();
		String code = sm.codePhoneVerifiedWith().orElseThrow(
				() -> new IllegalStateException("Code should be setted")
		);

		SimpleOperation returnedOperation = new SimpleOperation();
		Operation operation = _apiProxy.performVerification(
				phoneNumber,
				userId,
				code,
				DeviceInfo.query(),
				result -> result.apply(
						apiProblem -> {
							onFailure.apply(
									error -> onFailure(error),
									onFailureHandler -> onFailureHandler.accept(apiProblem));
							returnedOperation.terminate();
						},
						response -> {
							saveVerification(response);
							onSuccess.ifPresent(op -> op.accept(response));
							// Terminates only after the verification is saved and onSuccess has
							// run, so anything chained to endedEvent sees the new expiry.
							returnedOperation.terminate();
						}
				));

		// Cancelling the returned operation also cancels the pending server request; the returned
		// operation ends itself after the success or failure callbacks run.
		returnedOperation.endedEvent().subscribe(operation::terminate);
		return returnedOperation;
	}

	final void onFailure(Optional<String> failMessage) {
		Intent intent = new Intent("com.evsania.s4h.system.BACKGROUND_RECEIVER");
		intent.putExtra("SOURCE_KEY", VERIFICATION_NOTIFICATION_SOURCE);
		intent.setPackage(_context.getPackageName());
		if (failMessage.isPresent()) {
			intent.putExtra(VERIFICATION_FAIL_MESSAGE_KEY, failMessage.get());
		} else {
			// With no message given, the broadcast carries the token-expired text.
			intent.putExtra(VERIFICATION_FAIL_MESSAGE_KEY, _context.getString(R.string.token_expired_exit));
		}
		// Sent as an ordered broadcast so receivers of the background action handle it one after
		// another.
		_context.sendOrderedBroadcast(intent, null);
	}

	private boolean isExpired() {
		return VerificationUtils.isVerificationExpired(_context);
	}

	private Operation verifyOperation(Supplier<Operation> action) {
		if (!isExpired()) {
			return action.get();
		} else {
			SimpleOperation returnedOperation = new SimpleOperation();

			// The action is started only after a successful verification; on failure it never runs,
			// the broadcast is sent and the returned operation ends.
			Operation operation = verificate(
					Optional.of(response -> chainOperations(action, returnedOperation)),
					Either.right(problem -> {
						onFailure(Optional.empty());
						returnedOperation.terminate();
					})
			);
			returnedOperation.endedEvent().subscribe(operation::terminate);
			return returnedOperation;
		}
	}

	private void chainOperations(Supplier<Operation> action, Operation chainer) {
		Operation op = action.get();
		// Two-way link: ending either the outer operation or the action's operation ends the other
		// one too.
		chainer.endedEvent().subscribe(op::terminate);
		op.endedEvent().subscribe(chainer::terminate);
	}

	private void saveVerification(ApiServer.VerificationResponse response) {
		SettingsManager sm = SettingsManager.instance(_context);
		sm.setVerificationData(
				response.verificationExpiry(),
				response.licenseExpiry(),
				response.activityNumber(),
				response.voiceMemoNumber(),
				response.alarmNumber(),
				response.arc(),
				response.pin()
		);
	}
}
