/*
 * Application object that wires the app together when the process starts. The static block sets up
 * CTHandler and crash-log dumping before any instance exists. onCreate starts crash reporting,
 * configures ApiServer and then ApiProxy on top of it, and routes push messages to a RemoteControl
 * and token refreshes to a resend. The RemoteControlContext built here lets remote commands act by
 * starting EvsaniaService with an action or by calling ApiServer with the stored phone number.
 */
package com.evsania.s4h;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.function.Consumer;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.debug.crash.CrashLogDump;
import com.welrotec.mdtlib.debug.crash.SaveToSDCard;
import com.evsania.api.ApiServer;
import com.evsania.api.Endpoint;
import com.evsania.api.Urls;
import com.evsania.debug.Logger;
import com.evsania.push.firebase.EvsaniaFirebaseInstanceIDService;
import com.evsania.push.firebase.EvsaniaFirebaseMessagingService;
import com.evsania.s4h.activities.ExitActivity;
import com.evsania.s4h.configuration.SettingsDefaults;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.SendPosition;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.system.remote_control.ConfigDumpAndConfirmations;
import com.evsania.s4h.system.remote_control.RemoteControl;
import com.evsania.s4h.system.remote_control.RemoteControlContext;
import com.evsania.s4h.system.remote_control.ServerTokenUpdate;

import java.util.Map;

import io.fabric.sdk.android.Fabric;

public class EvsaNiaApplication extends Application {

  private static CrashLogDump _crashLogDump;

  static {
    // Runs once when the class loads, so CTHandler is ready before onCreate or any later code
    // posts through it.
    CTHandler.init();
    _crashLogDump = new CrashLogDump(new SaveToSDCard("EvsaNia"));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Fabric.with(this, new Crashlytics());
    SettingsManager sm = SettingsManager.instance(this);

    // Must run before ApiServer.instance() is used below by ApiProxy.init and
    // remoteControlContext. Endpoints other than push binding and position come from
    // SettingsDefaults.
    ApiServer.init(
        BuildConfig.APP_TYPE,
        new Urls() {
          @Override
          public Endpoint bindUserToPushId() {
            return new Endpoint(BuildConfig.TARGET_SERVER, 80, "setpush.ashx");
          }

          @Override
          public Endpoint requestVerificationSms() {
            return SettingsDefaults.Default_RequestVerificationSMSEndpoint;
          }

          @Override
          public Endpoint phoneVerificationUrl() {
            return SettingsDefaults.Default_VerifyPhoneEndpoint;
          }

          @Override
          public Endpoint requestPinCode() {
            return SettingsDefaults.Default_UpdatePinCodeEndpoint;
          }

          @Override
          public Endpoint sendPositionUrl() {
            // Built again on every call from the current alarm-server settings, so changed
            // address, port or script apply without reinitialising. Integer.valueOf throws
            // NumberFormatException if the stored port is not numeric.
            return new Endpoint(
                sm.alarmServerAddress(), Integer.valueOf(sm.alarmServerPort()), sm.alarmServerScript());
          }

          @Override
          public Endpoint rawMessage() {
            return SettingsDefaults.Default_RawMessage;
          }
        });

    ApiProxy.init(ApiServer.instance(), this, SendPosition.Type.Alarm.typeString());

    Logger.enable(BuildConfig.LOG_ENABLED);

    // Subscribe to push messages
    EvsaniaFirebaseMessagingService.onMessageReceived()
        .subscribe(
            new RemoteControl(remoteControlContext())
                ::processIncomingMessage);
    EvsaniaFirebaseInstanceIDService.onNewToken().subscribe(() -> resendTokenToServer());

    String token = FirebaseInstanceId.getInstance().getToken();
    Logger.d(getClass().getSimpleName(), "Firebase token: " + token);

    // Resends at every start as well as on refresh events, so the server gets the current token
    // even when no refresh arrives.
    resendTokenToServer();
  }

  /**
   * The token is passed as an Optional, so ServerTokenUpdate gets an empty value while Firebase
   * has no token yet.
   */
  private void resendTokenToServer() {
    ServerTokenUpdate.resendTokenToServer(
        SettingsManager.instance(this), ApiProxy.instance(), EvsaniaFirebaseInstanceIDService.token());
  }

  /**
   * ApiServer.instance() is captured once here, while settings are looked up again on each
   * settings() call.
   */
  private RemoteControlContext remoteControlContext() {
    ApiServer api = ApiServer.instance();
    return new RemoteControlContext() {
      @Override
      public SettingsManager settings() {
        return SettingsManager.instance(EvsaNiaApplication.this);
      }

      @Override
      public void sendPosition() {
        fireServiceIntent(
            EvsaNiaApplication.this, EvsaniaService.ACTION_REMOTE_SEND_POSITION);
      }

      @Override
      public void startAlarm() {
        fireServiceIntent(EvsaNiaApplication.this, EvsaniaService.ACTION_REMOTE_ALARM);
      }

      @Override
      public void closeApp() {
        ExitActivity.exitApplication(EvsaNiaApplication.this);
      }

      @Override
      public void startVerification() {
        fireServiceIntent(EvsaNiaApplication.this, EvsaniaService.ACTION_REMOTE_VERIFICATION);
      }

      @Override
      public void sendConfigDump(Map<RemoteControl.Feature, String> configValues) {
        // Config dumps and setting confirmations are sent only when a phone number is stored;
        // otherwise they are skipped without notice.
        ifPhoneSet(
            (phone) ->
                api.sendConfigDump(phone, ConfigDumpAndConfirmations.prepareConfigDump(configValues)));
      }

      @Override
      public void sendValueSetConfirmation(
          RemoteControl.Feature feature, String oldValue, String newValue) {
        ifPhoneSet(
            (phone) -> {
              // For features in PASSWORD_ITEMS only the key is sent, so old and new values are not
              // passed for password settings.
              if (ConfigDumpAndConfirmations.PASSWORD_ITEMS.contains(feature)) {
                api.sendPasswordChangedConfirmation(phone, feature.key());
              } else {
                api.sendSettingConfirmation(phone, feature.key(), oldValue, newValue);
              }
            });
      }
    };
  }

  /**
   * Each remote command becomes an explicit intent to EvsaniaService that differs only in its
   * action, for example ACTION_REMOTE_ALARM for startAlarm.
   */
  static void fireServiceIntent(Context context, String action) {
    Intent intent = new Intent(context, EvsaniaService.class);
    intent.setAction(action);
    context.startService(intent);
  }

  /**
   * Reads the stored phone number afresh on each call and runs the action only when one is
   * present.
   */
  final void ifPhoneSet(Consumer<String> action) {
    SettingsManager.instance(this).phoneNumber().ifPresent(action);
  }
}
