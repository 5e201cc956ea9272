/*
 * Runs the app's startup flow: a stored verification code leads to the splash screen, otherwise to
 * the license screen, and the screens report progress back through the context built in
 * createContext. After the terms are confirmed, permissionStep runs a chain of steps: location
 * permission, then battery-optimization whitelisting, then number entry. The code screen follows
 * number entry, and the main activity opens after the code or the splash verification completes.
 * Permission and activity-result handlers are kept in serializable sets keyed by request code.
 * These sets are saved to the instance state and restored on creation, so a result arriving after
 * recreation still finds its handler, which re-enters permissionStep to continue the chain.
 */
package com.evsania.s4h.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.functional.Factory;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.welrotec.mdtlib.views.interfaces.ViewController;
import com.evsania.debug.Logger;
import com.evsania.push.firebase.EvsaniaFirebaseInstanceIDService;
import com.evsania.s4h.activity_result_handling.ResultHandlerSet;
import com.evsania.s4h.contexts.AppGlobalState;
import com.evsania.s4h.contexts.StartupNavigation;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.system.remote_control.ServerTokenUpdate;
import com.evsania.s4h.utils.AndroidVersionsUtils;
import com.evsania.s4h.utils.TelephonyUtils;
import com.evsania.s4h.views.EnterNumberScreen;
import com.evsania.s4h.views.EnterVerificationCodeScreen;
import com.evsania.s4h.views.LicenseScreen;
import com.evsania.s4h.views.MainScreen;
import com.evsania.s4h.views.SplashScreen;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class StartupActivity extends BaseEvsaNiaActivity<StartupActivity.StartupActivityContext> {
  /**
   * Maps each pending permission request code to the handler that resumes the chain when its
   * result arrives.
   */
  private ResultHandlerSet<PermissionHandler> mPermissionHandlers;
  private static final String PERMISSION_HANDLERS = "permission handlers";

  private ResultHandlerSet<ActivityResultHandler> mActivityResultHandlers;
  private static final String ACTIVITY_RESULT_HANDLERS = "activity result handlers";
  /** Set once the user has answered the whitelist request, so a refusal does not ask again. */
  private boolean mWhitelistAsked;

  public static final String END_STARTUP_ACTION = "com.evsania.s4h.END_STARTUP_ACTION";

  /**
   * Finishes this activity whenever it receives a broadcast.
   */
  private BroadcastReceiver _closeByBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      finish();
    }
  };

  /**
   * Two onCreate subscribers: the first rebuilds the handler sets before any result can be
   * dispatched to them, and the second resends the push token on every creation.
   */
  public StartupActivity() {
    lifecycle().onCreate().subscribe(new Receiver<Bundle>() {
      @Override
      public void receive(Bundle savedInstanceState) {
        // A null bundle on a fresh start, or a bundle without the key, both fall through the
        // Optional chain to a new empty set.
        mPermissionHandlers =
          Optional.ofNullable(savedInstanceState)
            .flatMap(state -> Optional.ofNullable((ResultHandlerSet<PermissionHandler>)state.getSerializable(PERMISSION_HANDLERS)))
            .orElseGet(() -> new ResultHandlerSet<>());

        mActivityResultHandlers =
          Optional.ofNullable(savedInstanceState)
            .flatMap(state -> Optional.ofNullable((ResultHandlerSet<ActivityResultHandler>)state.getSerializable(ACTIVITY_RESULT_HANDLERS)))
            .orElseGet(() -> new ResultHandlerSet<>());
      }
    });

    lifecycle().onCreate().subscribe(new Receiver<Bundle>() {
      @Override
      public void receive(Bundle savedInstanceState) {
        ServerTokenUpdate.resendTokenToServer(
          SettingsManager.instance(StartupActivity.this),
          ApiProxy.instance(),
          EvsaniaFirebaseInstanceIDService.token()
        );
      }
    });
  }

  @Override
  protected StartupActivityContext createContext() {
    // Screens use this context both for services and for navigation, so each callback below moves
    // the flow to its next stage.
    return new StartupActivityContext() {
      @Override
      public SettingsManager settings() {
        return SettingsManager.instance(androidContext());
      }

      @Override
      public ApiProxy api() {
        return ApiProxy.instance();
      }

      @Override
      public boolean isTelephonyAvailable() {
        return TelephonyUtils.isTelephonyAvailable(androidContext());
      }

      @Override
      public Context androidContext() {
        return StartupActivity.this;
      }

      @Override
      public void abortStartup() {
        ExitActivity.exitApplication(androidContext());
      }

      @Override
      public void onTermsAndConditionsConfirmed() {
        permissionStep();
      }

      @Override
      public void onNumberEntered() {
        startWithController(new EnterVerificationCodeScreen());
      }

      @Override
      public void onCodeConfirmed() {
        completeStartup();
      }

      @Override
      public void onSplashCompletedVerification() {
        completeStartup();
      }
    };
  }

  private void completeStartup() {
    // NEW_TASK together with CLEAR_TASK empties the existing task, so back navigation from the
    // main screen cannot return to startup.
    Intent intent = intent(EvsaNiaActivity.class, Optional.of(new MainScreen<>()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  @Override
  public Factory<ViewController<StartupActivityContext>> viewControllerFactory() {
    // A stored verification code means the phone was verified on an earlier launch, so the license
    // and number screens are skipped.
    return () -> SettingsManager.instance(this).codePhoneVerifiedWith().isPresent()
      ? new SplashScreen<>()
      : new LicenseScreen<>();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saving both sets keeps pending request codes matched to their handlers after the activity is
    // recreated.
    bundle.putSerializable(PERMISSION_HANDLERS, mPermissionHandlers);
    bundle.putSerializable(ACTIVITY_RESULT_HANDLERS, mActivityResultHandlers);
  }

  /**
   * Forwards the permission result to the handler registered for the request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The handler stored under this request code receives the activity, so it can call back into
    // the current instance.
    mPermissionHandlers.dispatch(requestCode, handler ->
      handler.handlePermissionResult(this, permissions, grantResults));
  }

  private void startWithController(ViewController<? super StartupActivityContext> controller) {
    startWithController(this, StartupActivity.class, Optional.of(controller), false);
  }

  /**
   * Runs the startup steps in order: asks for location permission, asks for battery
   * optimization whitelisting, then opens number entry. Stops at the first step that acts.
   */
  private void permissionStep() {
    // Asking is skipped when the permission is already held or was asked before; the asked flag is
    // persisted by the permission handler, so a denial is not asked for again.
    boolean permissionGranted = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
    final boolean skipPermissionAsking = permissionGranted || SettingsManager.instance(this).isPermissionAsked();

      // Example: with the permission granted but the app not whitelisted, step one returns false
      // and step two sends the request and returns true, which stops the loop. The result handler
      // sets mWhitelistAsked and calls this method again. Step two then returns false, and step
      // three opens number entry.
      List<Step> steps = Arrays.asList(
        () -> {
          boolean result = !skipPermissionAsking;

          if(result)
            requestPermissions();

          return result;
        },
        () -> {
          boolean result = !mWhitelistAsked && !appInWhiteList();

          if(result)
            requestBatteryWhitelist();

          return result;
        },
        () -> {
          // The last step always returns true, so the loop always ends here if no earlier step
          // acted.
          finish();
          startWithController(new EnterNumberScreen());

          return true;
        }
      );

    for(Step s : steps) {
      if(s.perform())
        break;
    }
  }

  private void requestPermissions() {
    // The lambda receives the request code to use, sends the request with it, and returns the
    // handler to be stored under that code.
    mPermissionHandlers.add(code -> {
      ActivityCompat.requestPermissions(
        this,
        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
        code
      );

      return spawnPermissionHandler();
    });
  }

  private void requestBatteryWhitelist() {
    mActivityResultHandlers.add(code -> {
      // Ask to add application to whitelist if required
      Intent whitelistIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      // The package URI names this app as the subject of the system whitelist dialog.
      whitelistIntent.setData(Uri.parse("package:" + getPackageName()));

      startActivityForResult(whitelistIntent, code);

      return spawnBatteryWhitelistHandler();
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    mActivityResultHandlers.dispatch(requestCode, handler ->
      handler.handleActivityResult(this, requestCode, resultCode, data));
  }

  /**
   * The user's answer is not checked. Whether or not the app was whitelisted, the chain resumes
   * past the whitelist step, so a refusal goes on to number entry.
   */
  private static ActivityResultHandler spawnBatteryWhitelistHandler() {
    return (context, requestCode, resultCode, data) -> {
      context.mWhitelistAsked = true;
      context.permissionStep();
    };
  }

  private boolean appInWhiteList() {
      PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
      // Before Marshmallow the app counts as whitelisted; the short-circuit means
      // isIgnoringBatteryOptimizations, which is only available from API 23, is never called
      // there.
      return AndroidVersionsUtils.isPreMarshmallow() || powerManager.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * The grant results are not examined. Setting the asked flag before re-running the chain makes
   * step one skip on the next pass, whether or not the user granted the permission.
   */
  private static PermissionHandler spawnPermissionHandler() {
    return new PermissionHandler() {
      private static final long serialVersionUID = 1L;

      @Override
      public void handlePermissionResult(StartupActivity context, String[] permissions, int[] grantResults) {
        Logger.d("StepAskPermissions", "handler called");
        SettingsManager.instance(context).setPermissionAsked();

        context.permissionStep();
      }
    };
  }

  /**
   * Both handler interfaces extend Serializable so the handlers can be stored in the saved
   * instance state bundle.
   */
  interface PermissionHandler extends Serializable {
    void handlePermissionResult(StartupActivity context, String[] permissions, int[] grantResults);
  }

  interface ActivityResultHandler extends Serializable {
    void handleActivityResult(StartupActivity context, int requestCode, int resultCode, Intent data);
  }

  interface Step {
    boolean perform(); // returns true if next step should be skipped
  }

  public interface StartupActivityContext extends HaveAndroidContext, StartupNavigation, AppGlobalState { }
}
