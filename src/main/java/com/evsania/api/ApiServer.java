/*
 * Acts as a process-wide client for a server: `init` builds the single instance and `instance`
 * returns it, so `init` must run first. Requests are GETs to endpoints taken from `Urls`, and
 * `ApiResponseReader` reads one string reply for each. Verification, PIN and push-binding replies
 * are parsed as `key=value&...` maps, checked for `result=OK`, and turned into typed `Either`
 * results for a consumer. Position, battery, config and setting messages send a formatted `MSG`
 * body and ignore the reply. `_connCount`, `onConnected` and `_onDisconnected` track requests in
 * flight and fire `connectionActive` when the count leaves or returns to zero.
 */
package com.evsania.api;

import android.text.TextUtils;
import android.util.Pair;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.welrotec.mdtlib.api.ApiResponseReader;
import com.welrotec.mdtlib.functional.Either;
import com.welrotec.mdtlib.http.HttpMethod;
import com.welrotec.mdtlib.http.HttpRequestDescription;
import com.welrotec.mdtlib.http.HttpStreamResolver;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.operation.SimpleOperation;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.domain.DeviceInfo;
import com.evsania.domain.Location;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.welrotec.mdtlib.functional.Either.left;
import static com.welrotec.mdtlib.functional.Either.right;

public class ApiServer {

	/**
	 * These are the only two `arc` values `toVerfificationResponse` accepts; any other string
	 * makes it return an error.
	 */
	private static final String ARC_USER_VALUE = "Y";
	private static final String NON_ARC_USER_VALUE = "N";
	/**
	 * Used by `toKeyValueMap`: a reply such as `result=OK&pin=1234` splits on `&` into pairs, and
	 * each pair splits at its first `=`.
	 */
	private static final char KEY_VALUE_SEPARATOR = '=';
	private static final String PAIRS_SEPARATOR = "&";
	/**
	 * `processResponse` treats a reply as a success only when its `result` key equals this
	 * exactly.
	 */
	private static final String OK_RESPONSE = "OK";

	/**
	 * Parses the `cache` and `expiry` values of the verification reply in the `yyyy-MM-dd`
	 * pattern.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	/**
	 * Pieces of raw message bodies, each appended directly after `_appType`. With app type `X`,
	 * code `A`, old value `1` and new value `2`, a setting confirmation reads
	 * `XConf,OLD:(A:1),NEW:(A:2)`.
	 */
	private final String SETTING_CONFIRM_CODE_VALUE_SEPARATOR = ":";
	private final String SETTING_CONFIRM_VALUE_PAIRS_SEPARATOR = ",";
	private final String CONFIG_DUMP_PREFIX = "Config,";
	private final String SETTING_CONFIRM_MESAGE_PREFIX = "Conf,OLD:(";
	private final String SETTING_CONFIRM_OLD_NEW_SEPARATOR = "),NEW:(";
	private final String SETTING_CONFIRM_MESSAGE_SUFFIX = ")";
	private final String SETTING_PASSWORD_CHANGE_PREFIX = "Conf, ";
	private final String SETTING_PASSWORD_CHANGE_SUFFIX = " Password changed";

	/**
	 * Counts operations started through `onConnected` whose ended event has not yet fired.
	 */
	private int _connCount;

	/**
	 * Subscribed to the ended event of each counted operation, it undoes the increment made in
	 * `onConnected`. On reaching zero it fires the same subscription used for the idle-to-busy
	 * change, so listeners call `isConnectionInUse` to tell the two apart.
	 */
	private final Runnable _onDisconnected = new Runnable() {
		@Override
		public void run() {
			--_connCount;
			if (_connCount == 0) _connectionActive.run();
		}
	};

	/**
	 * Fired both when the count goes from 0 to 1 and when it drops back to 0.
	 */
	private RunnableSubscription _connectionActive = new RunnableSubscription();

	private static ApiServer _sharedInstance;

	/**
	 * Throws if `init` has not been called yet.
	 */
	public static ApiServer instance() {
		if (_sharedInstance == null) throw new IllegalStateException("don't you forgot to call init?");
		return _sharedInstance;
	}

	/**
	 * Each call replaces the shared instance with a new one whose connection count starts at zero.
	 */
	public static void init(String appType, Urls urls) {
		_sharedInstance = new ApiServer(appType, urls);
	}

	private final String _appType;

	private final Urls _urls;

	private ApiServer(String appType, Urls urls) {
		_appType = appType;
		_urls = urls;
	}

	public Subscription<Runnable> connectionActive() {
		return _connectionActive;
	}

	/**
	 * The phone number gets a leading `+`. Once `result=OK` passes, the reply content is ignored
	 * and a placeholder object signals success.
	 */
	public Operation bindUserToPushId(String phoneNo, String firebaseId,
									  Consumer<Either<ServerInteractionProblem, Object>> resultReceiver) {
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.bindUserToPushId().url());
		request.add("tel", "+" + phoneNo);
		request.add("uri", firebaseId);
		return executeForKvPairsResponse(request, ignored -> Either.right(new Object()), resultReceiver);
	}

	/**
	 * Works like `bindUserToPushId`: the number gets a leading `+`, and any reply that passes the
	 * `OK` check counts as success.
	 */
	public Operation requestVerificationSms(String phoneNumber, String userId,
											Consumer<Either<ServerInteractionProblem, Object>> resultReceiver) {
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.requestVerificationSms().url());
		request.add("tel", "+" + phoneNumber);
		request.add("userid", userId);
		return executeForKvPairsResponse(request, ignored -> Either.right(new Object()), resultReceiver);
	}

	/**
	 * `devdetails` joins three parenthesised parts with spaces, e.g. `(maker) (model) (fw)`. The
	 * reply map is then validated field by field in `toVerfificationResponse`.
	 */
	public Operation performVerification(String phone, String userId, String verificationCode, DeviceInfo deviceInfo,
										 Consumer<Either<ServerInteractionProblem, VerificationResponse>> resultReceiver) {
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.phoneVerificationUrl().url());
		request.add("userId", userId);
		request.add("code", verificationCode);
		request.add("tel", "+" + phone);
		request.add("apptype", _appType);

		request.add("devdetails", parens(deviceInfo.manufacturer()) + " " + parens(deviceInfo.deviceName()) + " " + parens(deviceInfo.firmwareVersion()));

		return executeForKvPairsResponse(request, kvPairs -> toVerfificationResponse(kvPairs), resultReceiver);
	}

	/**
	 * Immutable holder that `toVerfificationResponse` fills only after every required reply key is
	 * present and valid; `alarmNumber` comes from the `sosnumber` key.
	 */
	public final static class VerificationResponse {
		private final Date _verificationExpiry;
		private final Date _licenseExpiry;
		private final String _pin;
		private final String _voiceMemoNumber;
		private final String _activityNumber;
		private final String _alarmNumber;
		private final boolean _arc;
		private final String _message;
		private final String _result;

		public VerificationResponse(Date verificationExpiry, Date licenseExpiry, String pin, String voiceMemoNumber,
									String activityNumber, String alarmNumber, boolean arc, String message, String result) {
			_verificationExpiry = verificationExpiry;
			_licenseExpiry      = licenseExpiry;
			_pin                = pin;
			_voiceMemoNumber    = voiceMemoNumber;
			_activityNumber     = activityNumber;
			_alarmNumber        = alarmNumber;
			_arc                = arc;
			_message            = message;
			_result             = result;
		}

		@Override
		public String toString() {
			return "VerificationResponse{" +
					"_verificationExpiry = " + _verificationExpiry + "," +
					"_licenseExpiry = " + _licenseExpiry + "," +
					"_pin = " + _pin + "," +
					"_voiceMemoNumber = " + _voiceMemoNumber + "," +
					"_activityNumber = " + _activityNumber + "," +
					"_arc = " + _arc + "," +
					"_message = " + _message + "," +
					"_result = " + _result +
					"}";
		}

		public Date verificationExpiry() {
			return _verificationExpiry;
		}

		public Date licenseExpiry() {
			return _licenseExpiry;
		}

		public String pin() {
			return _pin;
		}

		public String voiceMemoNumber() {
			return _voiceMemoNumber;
		}

		public String activityNumber() {
			return _activityNumber;
		}

		public boolean arc() {
			return _arc;
		}

		public String message() {
			return _message;
		}

		public String result() {
			return _result;
		}

		public String alarmNumber() {
			return _alarmNumber;
		}
	}

	/**
	 * An inner (non-static) class, so each instance keeps a reference to its enclosing
	 * `ApiServer`.
	 */
	public final class PinCodeResponse {
		private final String _pin;

		public PinCodeResponse(String pin) {
			_pin = pin;
		}

		@Override
		public String toString() {
			return "PinCodeResponse{" +
					"_pin = " + _pin + "" +
					"}";
		}

		public String pin() {
			return _pin;
		}
	}

	/**
	 * Only the `pin` key is required; other keys in the reply are ignored.
	 */
	final Either<String, PinCodeResponse> toPinCodeResponse(Map<String, String> values) {
		String pin = values.get("pin");
		return pin == null ? left("pin field not present in server response") : right(new PinCodeResponse(pin));
	}

	public Operation requestUserPin(String userId, String verificationCode,
									Consumer<Either<ServerInteractionProblem, PinCodeResponse>> resultReceiver) {
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.requestPinCode().url());
		request.add("userId", userId);
		request.add("code", verificationCode);
		// The user ID and verification code are sent, and the `pin` key is pulled from an `OK`
		// reply.
		return executeForKvPairsResponse(request, kvPairs -> toPinCodeResponse(kvPairs), resultReceiver);
	}

	private String parens(String in) {
		return "(" + in + ")";
	}

	/**
	 * For a reply such as `result=FAIL&message=Bad code`, the left side is
	 * `ServerErrorMessage("Bad code")`. If the reply lacks a `message` key, it is a `GenericError`
	 * instead. When `result` is `OK`, a failure string from the parser becomes a `GenericError`,
	 * and its value becomes the right side.
	 */
	private <T> Either<ServerInteractionProblem, T> processResponse(Map<String, String> kvPairs,
																	Function<Map<String, String>, Either<String, ? extends T>> parse) {
		Either<ServerInteractionProblem, T> result;
		if (!OK_RESPONSE.equals(kvPairs.get("result"))) {
			String failReason = kvPairs.get("message");
			if (failReason == null)
				result = left(new ServerInteractionProblem.GenericError("uknown error"));
			else
				result = left(new ServerInteractionProblem.ServerErrorMessage(failReason));
		} else {
			result = parse.apply(kvPairs).map(error -> left(new ServerInteractionProblem.GenericError(error)), o -> right(o));
		}

		return result;
	}

	/**
	 * The sides are the reverse of the rest of the class: the parsed `Date` is on the left and the
	 * error text on the right. A `null` input yields `absentMessage` rather than a parse error.
	 */
	private Either<Date, String> parseDate(String date, String absentMessage) {
		Either<Date, String> result;
		if (date == null)
			result = right(absentMessage);
		else {
			try {
				result = left(DATE_FORMAT.parse(date));
			} catch (ParseException pe) {
				String message = "can't parse date: " + date + ": " + pe;
				result = right(message);
			}
		}

		return result;
	}

	/**
	 * Keys are checked in a fixed order (`cache`, `expiry`, `pin`, `voicememonumber`,
	 * `activitynumber`, `arc`, `sosnumber`, `message`, `result`), and the first missing or invalid
	 * one decides the error text. Reached through `processResponse`, `result` is already known to
	 * be `OK`.
	 */
	final Either<String, VerificationResponse> toVerfificationResponse(Map<String, String> kvPairs) {
		Either<String, VerificationResponse> result;
		String verificationExpiry = kvPairs.get("cache");
		Either<Date, String> verification = parseDate(verificationExpiry, "Verification expiry value not provided by server");
		if (verification.left().isPresent()) {
			Date verificationExpiryDate = verification.left().get();
			String licenseExpiry = kvPairs.get("expiry");
			Either<Date, String> license = parseDate(licenseExpiry, "License expiry value not provided by server");
			if (license.left().isPresent()) {
				Date licenseExpiryDate = license.left().get();
				String pin = kvPairs.get("pin");
				if (pin == null) {
					result = left("pin value not provided by server");
				} else {
					String voicememoNumber = kvPairs.get("voicememonumber");
					if (voicememoNumber == null) {
						result = left("voice memo number value not provided by server");
					} else {
						String activityNumber = kvPairs.get("activitynumber");
						if (activityNumber == null) {
							result = left("activity number value not provided by server");
						} else {
							String arcValue = kvPairs.get("arc");
							if (arcValue == null) {
								result = left("arc value not provided by server");
							} else if (!Arrays.asList(ARC_USER_VALUE, NON_ARC_USER_VALUE).contains(arcValue)) {
								result = left("arc value provided in wrong format");
							} else {
								// Both allowed values were checked above, so `arc` is `true` only
								// for `Y`.
								boolean arc = TextUtils.equals(ARC_USER_VALUE, arcValue);
								String sosNumber = kvPairs.get("sosnumber");

								if (sosNumber == null) {
									result = left("sosnumber value not provided by server");
								} else {
									String message = kvPairs.get("message");
									if (message == null) {
										result = left("message value not provided by server");
									} else {
										String operationResult = kvPairs.get("result");
										if (operationResult == null) {
											result = left("result value not provided by server");
										} else {
											result = right(new VerificationResponse(verificationExpiryDate, licenseExpiryDate,
																					pin, voicememoNumber, activityNumber, sosNumber,
																					arc, message, operationResult));
										}
									}
								}
							}
						}
					}
				}
			} else {
				// `parseDate` keeps its error on the right side, so it is moved to the left here.
				result = left(license.right().get());
			}
		} else {
			result = left(verification.right().get());
		}

		return result;
	}

	/**
	 * Each pair splits at the first `=`, so `a=b=c` maps key `a` to `b=c`, and a repeated key
	 * keeps its last value. A pair with no `=` rejects the whole reply. For example, `a=1&&b=2`
	 * fails on its empty middle piece, and an empty input fails because `split` returns one empty
	 * piece.
	 */
	private Either<String, Map<String, String>> toKeyValueMap(String inputString) {
		Either<String, Map<String, String>> result;
		Map<String, String> mappedResult = new HashMap<>();

		for (String kvPairString : inputString.split(PAIRS_SEPARATOR)) {
			int separatorIndex = kvPairString.indexOf(KEY_VALUE_SEPARATOR);
			if (separatorIndex < 0) {
				result = left("Response format error: \"" + kvPairString + "\" doesn't have a \"" + KEY_VALUE_SEPARATOR + "\", can't be parsed.");
				return result;
			}

			mappedResult.put(kvPairString.substring(0, separatorIndex), kvPairString.substring(separatorIndex + 1));
		}

		result = right(mappedResult);
		return result;
	}

	/**
	 * Counted as a connection like `execute`, but success and failure go to two runnables and the
	 * reply content is discarded. The same `failHandler` instance is subscribed to the resolver's
	 * error event and also called from the reader's error callback.
	 */
	public Operation sendPosition(String phone, String type, Optional<Location> location, Date activityTime, Runnable onSuccess, Runnable onFail) {
		onConnected();
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.sendPositionUrl().url());
		request.add("TEL", phone);
		request.add("MSG", buildSendMessageMSG(type, activityTime, location));
		SimpleOperation op = new SimpleOperation();
		Runnable failHandler = new OneTime(onFail);

		ApiResponseReader.ResultProcessor resultProcessor = new ApiResponseReader.ResultProcessor() {
			@Override
			public void onString(String data) {
				onSuccess.run();
				op.terminate();
			}

			@Override
			public void onError() {
				failHandler.run();
				op.terminate();
			}
		};

		HttpStreamResolver resolver = new HttpStreamResolver();
		resolver.errorEvent().subscribe(failHandler);
		InputStream responseStream = resolver.resolveToStream(request);
		ApiResponseReader reader = new ApiResponseReader(responseStream, resultProcessor);
		// The operation ends when the reader delivers a string or an error, or when the caller
		// terminates it. Either way, the reader is cancelled and the connection count drops.
		op.endedEvent().subscribe(() -> reader.cancel());
		op.endedEvent().subscribe(_onDisconnected);

		return op;
	}

	/**
	 * Sends a `MSG` body to the raw-message endpoint. The operation ends on any reply or error,
	 * with no callback to the caller. Its ended event is not tied to the connection count.
	 */
	private Operation sendRawMsg(String phone, String message) {
		HttpRequestDescription request = new HttpRequestDescription(HttpMethod.GET, _urls.rawMessage().url());
		request.add("TEL", phone);
		request.add("MSG", message);

        HttpStreamResolver resolver = new HttpStreamResolver();
		InputStream responseStream = resolver.resolveToStream(request);
		SimpleOperation op = new SimpleOperation();

		ApiResponseReader.ResultProcessor resultProcessor = new ApiResponseReader.ResultProcessor() {
			@Override
			public void onString(String data) {
				op.terminate();
			}

			@Override
			public void onError() {
				op.terminate();
			}
		};

		ApiResponseReader reader = new ApiResponseReader(responseStream, resultProcessor);
		op.endedEvent().subscribe(() -> reader.cancel());

		return op;
	}

	/**
	 * The battery body is built from the location's date and coordinates together with the
	 * percentage.
	 */
	public Operation sendBatteryStatus(int percentage, String phone, Location location) {
		return sendRawMsg(phone, buildBatteryMessageMSG(percentage, location));
	}

	/**
	 * Joins a code and value with `:`, e.g. `A` and `1` give `A:1`.
	 */
	private String value(String code, String value) {
		return code + SETTING_CONFIRM_CODE_VALUE_SEPARATOR + value;
	}

	/**
	 * `[(a,1),(b,2)]` becomes `a:1,b:2`; an empty list gives an empty string.
	 */
	private String formatConfigValuesList(List<Pair<String, String>> values) {
		return Stream.of(values).map(pair -> value(pair.first, pair.second)).collect(Collectors.joining(SETTING_CONFIRM_VALUE_PAIRS_SEPARATOR));
	}

	public Operation sendConfigDump(String phone, List<Pair<String, String>> configValues) {
		// The body is `_appType`, then `Config,`, then the joined list.
		return sendRawMsg(phone, _appType + CONFIG_DUMP_PREFIX + formatConfigValuesList(configValues));
	}

	public Operation sendSettingConfirmation(String phone, String settingCode, String oldValue, String newValue) {
		return sendRawMsg(phone, _appType +
				SETTING_CONFIRM_MESAGE_PREFIX + value(settingCode, oldValue) +
				SETTING_CONFIRM_OLD_NEW_SEPARATOR + value(settingCode, newValue) +
				SETTING_CONFIRM_MESSAGE_SUFFIX);
	}

	public Operation sendPasswordChangedConfirmation(String phone, String key) {
		// The body places the key between `Conf, ` and ` Password changed`, after the app type.
		return sendRawMsg(phone, _appType + SETTING_PASSWORD_CHANGE_PREFIX + key + SETTING_PASSWORD_CHANGE_SUFFIX);
	}

	/**
	 * Each reply reaches `resultReceiver` in one of three forms: a `GenericError` for text that is
	 * not a key/value list, the outcome of `processResponse`, or a `ConnectionFailure` when the
	 * request or read fails.
	 */
	private <T> Operation executeForKvPairsResponse(HttpRequestDescription request,
													Function<Map<String, String>, Either<String, ? extends T>> parser,
													Consumer<Either<ServerInteractionProblem, T>> resultReceiver) {
		return execute(request, data -> toKeyValueMap(data).apply(
								 cantParse -> resultReceiver.accept(left(new ServerInteractionProblem.GenericError(cantParse))),
								 response  -> resultReceiver.accept(processResponse(response, parser))),
							 () -> resultReceiver.accept(left(new ServerInteractionProblem.ConnectionFailure())));

	}

	/**
	 * Counts the request as a connection before sending. The `onData` callback receives the whole
	 * reply string, and the operation then terminates. The same `failHandler` instance serves both
	 * the resolver's error event and the reader's error callback.
	 */
	private Operation execute(HttpRequestDescription request, Consumer<String> onData, Runnable onFail) {
		onConnected();
		SimpleOperation op = new SimpleOperation();
		Runnable failHandler = new OneTime(onFail);
		ApiResponseReader.ResultProcessor resultProcessor = new ApiResponseReader.ResultProcessor() {
			@Override
			public void onString(String data) {
				onData.accept(data);
				op.terminate();
			}

			@Override
			public void onError() {
				failHandler.run();
				op.terminate();
			}
		};

		HttpStreamResolver resolver = new HttpStreamResolver();
		resolver.errorEvent().subscribe(failHandler);
		InputStream responseStream = resolver.resolveToStream(request);
		ApiResponseReader reader = new ApiResponseReader(responseStream, resultProcessor);

		// Terminating the operation, whether on reply, on error or by the caller, cancels the
		// reader and decrements the connection count.
		op.endedEvent().subscribe(() -> reader.cancel());
		op.endedEvent().subscribe(_onDisconnected);
		return op;
	}

	public boolean isConnectionInUse() {
		return _connCount > 0;
	}

	/**
	 * Notifies listeners only on the change from 0 to 1 in-flight requests, not on every new
	 * request.
	 */
	private void onConnected() {
		boolean wasIdle = _connCount == 0;
		++ _connCount;
		if (wasIdle) _connectionActive.run();
	}

	/**
	 * Delegates to `MessageFormatter` and adds this server's app type.
	 */
	public String buildSendMessageMSG(String type, Date activityTime, Optional<Location> location) {
		return MessageFormatter.format(type, activityTime, location, _appType);
	}

	/**
	 * Reads the date, latitude and longitude from `location`, so `location` must not be `null`.
	 */
	public String buildBatteryMessageMSG(int percantage, Location location) {
		return MessageFormatter.formatBatteryLowMessage(percantage, location.date(), location.lat(), location.lon(), _appType);
	}
}
