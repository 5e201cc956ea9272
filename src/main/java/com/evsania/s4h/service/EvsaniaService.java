/*
 * Runs in the foreground as the hub for alarms, position sending, server verification and an
 * optional Bluetooth panic button. onCreate registers broadcast receivers, wires the Bluetooth
 * button, delayed alarm and hotkey detector, restores the saved periodic sender and starts an
 * initial position send. onStartCommand turns remote actions into alarms, sends or verification.
 * Long-running work is registered in a pending-operations set so onDestroy can terminate it in one
 * call. The fields for the alarm cycle, the manual send and the periodic sender are cleared by
 * their own ended events. Bound clients receive an Api binder that reads this shared state and
 * exposes subscriptions for alarm steps, sending changes and Bluetooth state.
 */
package com.evsania.s4h.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.operation.PendingOperationsSet;
import com.welrotec.mdtlib.subscription.ReceiverSubscription;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.welrotec.mdtlib.utils.VibraUtils;
import com.evsania.debug.Logger;
import com.evsania.domain.Location;
import com.evsania.domain.PositionSending;
import com.evsania.s4h.R;
import com.evsania.s4h.activities.ExitActivity;
import com.evsania.s4h.activities.StartupActivity;
import com.evsania.s4h.bluetooth.BluetoothButtonManager;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;
import com.evsania.s4h.bluetooth.BluetoothReconnector;
import com.evsania.s4h.dispatch.NavigationManager;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.verification.ApiProxy;
import com.evsania.s4h.service.verification.ServerRequestVerificator;
import com.evsania.s4h.system.BatteryStatusNotifier;
import com.evsania.s4h.utils.NotificationUtils;
import com.evsania.s4h.utils.TelephonyUtils;
import com.evsania.s4h.system.AppInBackgroundReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EvsaniaService extends Service {
    /**
     * Chosen per alarm by getAlarmType from telephony support and settings, and reported to
     * clients through the active cycle's type.
     */
    public enum AlarmType {
        /** Alarm includes only call. */
        OnlyCall,
        /** Alarm includes only(SMS) messages. */
        OnlyMessage,
        /** Alarm includes both call and messages. */
        MessageAndCall
    }

    //region Public requests, broadcasted for Evsania service

    /**
     * An action to be used for requesting STOP_FOREGROUND evsania operation.
     */
    public final static String ACTION_STOP_FOREGROUND =
            "com.evsania.s4h.service.ACTION_STOP_FOREGROUND";

    /** An event to be passed to Evsania service for starting alarm. */
    public final static String ACTION_REMOTE_ALARM =
            "com.evsania.s4h.service.ACTION_REMOTE_ALARM";

    /** An event to be passed to Evsania service for sending position. */
    public final static String ACTION_REMOTE_SEND_POSITION =
            "com.evsania.s4h.service.ACTION_REMOTE_SEND_POSITION";

    /** An event to be passed to Evsania service for performing verification. */
    public final static String  ACTION_REMOTE_VERIFICATION =
            "com.evsania.s4h.service.ACTION_REMOTE_VERIFICATION";
    //endregion

    private BackgroundReceiver _backgroundNotificationListener;
    /**
     * The same value is put as the source extra of the ordered broadcast in
     * handleAlarmNotification and used as a key in the handler map given to BackgroundReceiver.
     */
    private final static String ALARM_NOTIFICATION =
            "com.evsania.s4h.service.ALARM_NOTIFICATION";
    /**
     * Registered in initBluetoothButton whether or not the button feature is available, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver _bluetoothStateListener;
    private BroadcastReceiver _stopForegroundListener;
    /**
     * Registered for the battery-changed broadcast and given a supplier, so it reads _lastPosition
     * at the moment it needs it rather than a copy.
     */
    private BatteryStatusNotifier _batteryNotifier;
    /**
     * Registered in the pending operations so onDestroy terminates it; its sending-message event
     * triggers a confirmation vibration.
     */
    private DelayedAlarm _delayedAlarm;

    /**
     * Fires with every step passed to alarmStep, including null when a cycle ends and the step
     * list is cleared.
     */
    private ReceiverSubscription<EvsaniaServiceInterface.AlarmStep> _alarmStepEvent
            = new ReceiverSubscription<>();
    /**
     * Steps of the current alarm cycle in the order recorded; Api.executedAlarmSteps hands out
     * this list object itself.
     */
    private List<EvsaniaServiceInterface.AlarmStep> _executedAlarmSteps = new ArrayList<>();
    /**
     * Set while an alarm cycle runs and cleared by the cycle's ended handler; isAlarmActivated and
     * alarmStart both rely on it being null when idle.
     */
    private AlarmCycle _alarmCycle;
    /**
     * Holds the one manual send in progress; sendPosition returns early while it is set, so a
     * second request is ignored rather than queued.
     */
    private SendPosition _manualSendPosition;
    /**
     * Null when no periodic sending is configured; each sender's ended handler resets it.
     */
    private PeriodicPositionSender _periodicSender;

    /**
     * Both vibration lengths are passed to VibraUtils.vibrateIfPossible.
     */
    private final static int Confirm_VibrateLen = 1500; // msec
    private final static int SendPosition_VibrateLen = 1500; // msec

    /** Expected time for obtaining location on initial position sending. */
    private final static int InitialSendPosition_Timeout = 900;

    /** Timeout for obtaining location when sending a position on request. */
    public final static int Gps_PosnTimeout = 600;

    /**
     * Assigned in onCreate; the settings runnable, Bluetooth checks and alarm code all read it, so
     * they must not run before onCreate.
     */
    private SettingsManager settingsManager;

    /** Detects the alarm hot key. */
    private AlarmHotkeyDetector _alarmHotkeyDetector;

    /**
     * Stays null until the position obtainer reports a good approved location, and keeps the
     * previous value when a later request is not good.
     */
    private Location _lastPosition;

    /**
     * Everything registered here is terminated in onDestroy, which then requires the set to be
     * empty.
     */
    private PendingOperationsSet _operations = new PendingOperationsSet();

    /**
     * Stays empty when the device lacks the Bluetooth button feature; every use goes through
     * ifPresent.
     */
    private Optional<BluetoothButtonManager> _bluetoothButtonManager = Optional.empty();
    /**
     * Only filled together with the button manager, so onDestroy cancels a reconnector only when
     * the feature exists.
     */
    private Optional<BluetoothReconnector> _bluetoothReconnector = Optional.empty();

    /**
     * Shared counters that the initial, remote, manual, periodic and delayed-alarm senders report
     * to; its update event drives _positionSendingChanged.
     */
    private final PositionSendingStats _sendingStats = new PositionSendingStats();

    /**
     * Rebuilds the periodic sender on every settings change, always passing a non-null Periodic,
     * so this path replaces the sender but never disables it. When sending, the tracking interval
     * is used, for example 5 minutes gives Periodic(5, true); otherwise the GPS interval with
     * false.
     */
    private final Runnable _periodicSettingsChanged = () -> {
        final boolean isSending = settingsManager.positionSenderSettings().isSending();
        if (isSending) {
            setPeriodic(new EvsaniaServiceInterface.Periodic(
                    settingsManager.positionSenderSettings().trackingMinutesInterval().value(),
                    isSending));
        } else {
            setPeriodic(new EvsaniaServiceInterface.Periodic(
                    settingsManager.positionSenderSettings().gpsMinutesInterval(),
                    isSending));
        }
    };

    /**
     * Run when the stats update and when a manual send starts or ends, so clients can re-read
     * positionSending.
     */
    private RunnableSubscription _positionSendingChanged = new RunnableSubscription();


    public EvsaniaService() {
        // Subscribed in the constructor so that stats updates from any sender reach bound clients
        // without further wiring.
        _sendingStats.updatedEvent().subscribe(_positionSendingChanged);
    }

    //region Service handlers
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.d("EvsaNia", "Service onCreate.");

        // Register Stop Foreground listener. Do it first.
        _stopForegroundListener = stopForegroundListener();
        // Goes through registerAppReceiver, so on Android 13 and later the receiver is not
        // exported to other apps.
        registerAppReceiver(_stopForegroundListener,
                new IntentFilter(ACTION_STOP_FOREGROUND));

        // startForeground is called before the remaining setup so the service is already
        // foreground while that setup runs.
        goForeground();

        // Must precede initBluetoothButton, whose availability check reads settingsManager.
        settingsManager = SettingsManager.instance(this);

        // Maps a source key to a handler and registers it for the app-in-background confirmation
        // action. The verification entry passes the failure message extra as an Optional, so a
        // missing extra falls back to the default exit text in handleVerificationFailed.
        _backgroundNotificationListener = new BackgroundReceiver(new HashMap<String, Consumer<Intent>>() {{
            put(ALARM_NOTIFICATION,
                    intent ->
                            NotificationUtils.showAlarmNotification(EvsaniaService.this));
            put("com.evsania.s4h.service.verification.Verification.NOTIFICATION",
                    intent -> EvsaniaService.this.handleVerificationFailed(
                            Optional.ofNullable(
                                    intent.getStringExtra(
                                            "com.evsania.s4h.service.verification.Verification.VERIFICATION_FAIL_MESSAGE_KEY"))));
        }});
        registerAppReceiver(_backgroundNotificationListener,
                new IntentFilter(AppInBackgroundReceiver.APP_IN_BACKGROUND_CONFIRMATION));

        _batteryNotifier = new BatteryStatusNotifier(() -> _lastPosition);
        // Battery-changed is a system broadcast, so the plain registerReceiver is used instead of
        // registerAppReceiver.
        registerReceiver(_batteryNotifier, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        initBluetoothButton();
        _delayedAlarm = _operations.register(new DelayedAlarm(this, _sendingStats));
        // Vibrates to confirm whenever the delayed alarm starts sending its message.
        _delayedAlarm.sendingMessageEvent().subscribe(
                this::confirmAction);

        // The detector's callback and alarmStart both check for a running cycle, so repeated
        // hotkey presses do not start a second alarm.
        _alarmHotkeyDetector = new AlarmHotkeyDetector(this, () -> {
            if (!isAlarmActivated()) {
                userAlarmStart();
            }
        });
        // Starting itself keeps the service in the started state even when it was first created by
        // a bind; an intent with no action falls through to START_STICKY in onStartCommand.
        startService(new Intent(this, EvsaniaService.class));

        // Subscribed before setupPeriodic restores the saved sender, so later settings changes
        // replace whatever it restored.
        settingsManager.positionSenderSettings().onPositionSenderSettingsChanged()
                .subscribe(_periodicSettingsChanged);
        setupPeriodic();

        final PositionObtainer po = PositionObtainer.instance(this);
        // Initial send on startup: plain position type, no activity start time, fresh locations
        // only, HTTP only and without vibration.
        final SendPosition sp = new SendPosition(this, SendPosition.Type.Posn,
                null, InitialSendPosition_Timeout,
                SendPosition.PositionAcceptStrategy.FRESH_ONLY,
                SendPosition.SmsAllowance.HttpOnly);
        _operations.register(sp);
        _sendingStats.subscribeTo(sp);

        // Kept in a field so that onDestroy can unsubscribe it from the process-wide obtainer.
        _positionRequested = () -> {
            if (po.lastApprovedLocationGood())
                _lastPosition = po.lastLocation();
        };
        po.positionRequestEvent().subscribe(_positionRequested);

        _verificator = new ServerRequestVerificator(this, ApiProxy.instance());
    }

    /**
     * Creates the manager and reconnector only when the feature is available, then always installs
     * the adapter state listener. If a default device is saved and the adapter is on, it connects
     * at once.
     */
    private void initBluetoothButton() {
        if (BluetoothButtonManager.isFeatureaAvailable(this)) {
            final SettingsManager settings = SettingsManager.instance(this);
            final boolean ledEnabled = settings.bluetoothLedStatus();
            final boolean soundEnabled = settings.bluetootSoundStatus();
            final BluetoothButtonManager buttonManager =
                    new BluetoothButtonManager(this, ledEnabled, soundEnabled);
            final BluetoothReconnector reconnector =
                    new BluetoothReconnector(this, _bluetoothStateChanged, buttonManager);
            _bluetoothButtonManager = Optional.of(buttonManager);
            _bluetoothReconnector = Optional.of(reconnector);
        } else {
            _bluetoothButtonManager = Optional.empty();
        }
        _bluetoothStateListener = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 matches neither STATE_ON nor STATE_OFF, so an intent
                    // without the extra is ignored.
                    final int state =
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1 /*default. should not occur*/);
                    // Reconnects to the saved default device each time the adapter turns on; the
                    // availability check already requires the adapter to be enabled.
                    if (isDefaultBluetoothButtonAvailable() && state == BluetoothAdapter.STATE_ON) {
                        _bluetoothButtonManager.ifPresent(btManager ->
                            btManager.connectToDevice(settingsManager.bluetoothDefaultDevice()));
                    }
                    // The state subscription is also passed to BluetoothReconnector's constructor,
                    // so the reconnector and bound clients share this event.
                    if (state == BluetoothAdapter.STATE_ON) {
                        _bluetoothStateChanged.receive(BluetoothState.ENABLED);
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        _bluetoothButtonManager.ifPresent(btManager -> btManager.stopScan());
                        _bluetoothStateChanged.receive(BluetoothState.DISABLED);
                    }
                }
            }
        };
        registerReceiver(_bluetoothStateListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (isDefaultBluetoothButtonAvailable()) {
            _bluetoothButtonManager.ifPresent(btManager ->
                btManager.connectToDevice(settingsManager.bluetoothDefaultDevice()));
        }
        // The receivers are fields rather than fresh lambdas so onDestroy can unsubscribe the very
        // same instances. As instance fields they are initialized before the constructor body,
        // although declared at the end of the class.
        _bluetoothButtonManager.ifPresent(btManager -> {
            btManager.onDeviceConnected().subscribe(_bluetoothDeviceConnected);
            btManager.onDeviceDisconnected().subscribe(_bluetoothDeviceDisconnected);
            btManager.onDeviceButtonClicked().subscribe(_bluetoothDeviceClicked);
            btManager.onDeviceButtonLongClicked().subscribe(_bluetoothDeviceLongClicked);
            btManager.onError().subscribe(_bluetoothDeviceError);
        });
    }

    /**
     * On Android 13 and later app-internal receivers must declare whether they are exported; older
     * releases take the two-argument call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Needs the feature, a non-empty saved device address and an enabled adapter; the feature
     * check runs first and short-circuits the rest.
     */
    private boolean isDefaultBluetoothButtonAvailable() {
        return BluetoothButtonManager.isFeatureaAvailable(this) &&
                !TextUtils.isEmpty(settingsManager.bluetoothDefaultDevice()) &&
                BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    /**
     * Sends an ordered broadcast restricted to this package, tagged with ALARM_NOTIFICATION as its
     * source, and does nothing when notifications are disabled in settings.
     */
    private void handleAlarmNotification() {
        if (settingsManager.notificationsEnabled()) {
            final Intent bcast = new Intent(AppInBackgroundReceiver.BACKGROUND_RECIVER);
            bcast.putExtra(AppInBackgroundReceiver.SOURCE_KEY, ALARM_NOTIFICATION);
            bcast.setPackage(getPackageName());
            sendOrderedBroadcast(bcast, null);
        }
    }

    /**
     * The ongoing notification opens StartupActivity.
     */
    private void goForeground() {
        startForeground(NotificationUtils.appRunningId(),
                NotificationUtils.getAppRunningNotification(this,
                        new Intent(this, StartupActivity.class)));
    }

    private BroadcastReceiver stopForegroundListener() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // stopForeground(true) also removes the notification, but the service keeps
                // running.
                stopForeground(true);
            }
        };
    }

    /**
     * constructSaved returns null when nothing is saved; the ended handler is attached only to a
     * real sender.
     */
    private void setupPeriodic() {
        _periodicSender = PeriodicPositionSender.constructSaved(this, _sendingStats);
        if (_periodicSender != null) {
            _periodicSender.endedEvent().subscribe(() -> _periodicSender = null);
        }
    }

    private void userAlarmStart() {
        final boolean vibrationEnabled = settingsManager.vibrationEnabled();
        Logger.d("VIBRATION", String.valueOf(vibrationEnabled));
        // Verbose makes alarmStart vibrate on start and again before calling; Silent skips both
        // vibrations.
        alarmStart(vibrationEnabled ? Indication.Verbose : Indication.Silent);
    }

    /**
     * Under START_STICKY the system may restart the service with a null intent, which leaves
     * action null and matches no branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.i("EvsaNiaService", "onStartCommand");

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        if (ACTION_REMOTE_ALARM.equals(action)) {
            alarmStart(Indication.Silent);
        } else if (ACTION_REMOTE_SEND_POSITION.equals(action)) {
            // Remote sends are silent, have no activity start time and feed the shared stats like
            // the initial send.
            final SendPosition sp = createPosnSendPosition(Indication.Silent, SendPosition.Type.Posn, null);
            _operations.register(sp);
            _sendingStats.subscribeTo(sp);
        } else if (ACTION_REMOTE_VERIFICATION.equals(action)) {
            startVerification();
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.i("EvsaNiaService", "onDestroy");

        // The stop-foreground listener is unregistered before stopForeground so a late broadcast
        // cannot arrive during teardown.
        unregisterReceiver(_stopForegroundListener);
        stopForeground(true);
        unregisterReceiver(_batteryNotifier);
        unregisterReceiver(_backgroundNotificationListener);
        unregisterReceiver(_bluetoothStateListener);

        _alarmHotkeyDetector.cleanup();
        _alarmHotkeyDetector = null;

        // Terminates a running alarm cycle before the operations set is emptied.
        alarmStop();
        _bluetoothButtonManager.ifPresent(btManager -> {
            btManager.onDeviceButtonClicked().unsubscribe(_bluetoothDeviceClicked);
            btManager.onDeviceButtonLongClicked().unsubscribe(_bluetoothDeviceLongClicked);
            btManager.onDeviceConnected().unsubscribe(_bluetoothDeviceConnected);
            btManager.onDeviceDisconnected().unsubscribe(_bluetoothDeviceDisconnected);
            btManager.onError().unsubscribe(_bluetoothDeviceError);
            btManager.disconnect();
        });
        _bluetoothReconnector.ifPresent(reconnector -> reconnector.cancel());

        settingsManager.positionSenderSettings().onPositionSenderSettingsChanged()
                .unsubscribe(_periodicSettingsChanged);
        // Uses the same runnable instance subscribed in onCreate, because the obtainer is shared
        // by the process and would otherwise keep this service referenced.
        PositionObtainer.instance(this).positionRequestEvent().unsubscribe(_positionRequested);

        _operations.terminateAll();
        // terminateAll is expected to empty the set; anything left over aborts destruction with an
        // exception.
        if (!_operations.isEmpty()) {
            throw new RuntimeException("Failed to terminate all service activities.");
        }

        _sendingStats.reset();
        super.onDestroy();
    }
    //endregion Service handlers

    private boolean isAlarmActivated() {
        return _alarmCycle != null;
    }

    /**
     * Ignored while a cycle runs. The steps are recorded in this order: WaitingForPosition first
     * and Started last, after a running manual send is terminated. An ended cycle posts an alarm
     * to the server and clears the step list.
     */
    private void alarmStart(final Indication indication) {
        if (_alarmCycle != null) {
            return;
        }
        if (indication == Indication.Verbose) {
            confirmAction();
        }
        alarmStep(EvsaniaServiceInterface.AlarmStep.WaitingForPosition);
        NavigationManager.showMainOrUpUi(this);
        handleAlarmNotification();
        final AlarmType alarmType = getAlarmType();
        _alarmCycle = new AlarmCycle(
                this,
                freshness -> {
                    if (freshness.equals(SendPosition.Freshness.Stored)) {
                        alarmStep(EvsaniaServiceInterface.AlarmStep.OldPositionUsed);
                    } else if (freshness.equals(SendPosition.Freshness.New)) {
                        alarmStep(EvsaniaServiceInterface.AlarmStep.NewPositionUsed);
                    } else if (freshness.equals(SendPosition.Freshness.NoLocation)){
                        alarmStep(EvsaniaServiceInterface.AlarmStep.NoPositionFound);
                    }

                    if (freshness.equals(SendPosition.Freshness.NoLocation)) {
                        alarmStep(EvsaniaServiceInterface.AlarmStep.SendingHttpWithoutPosition);
                    } else {
                        alarmStep(EvsaniaServiceInterface.AlarmStep.SendingPositionHttp);
                    }
                },
                result -> {
                    result.location().ifPresent(sentLocation -> _sendingStats.onPositionSent(sentLocation));
                    final SendPosition.Way way = result.way();
                    if (way.equals(SendPosition.Way.Http)) {
                        if (result.location().isPresent()) {
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SendingPositionHttpSucceed);
                        } else {
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SendingHttpWithoutPositionSucceed);
                        }
                    } else if (way.equals(SendPosition.Way.Sms)){
                        if (result.location().isPresent()) {
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SendingPositionHttpFailed);
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SentPositionSms);
                        } else {
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SendingHttpWithoutPositionFailed);
                            alarmStep(EvsaniaServiceInterface.AlarmStep.SentSmsWithoutPosition);
                        }
                    }
                },
                new Date(),
                () -> {
                    _sendingStats.onPositionFailed();
                    alarmStep(EvsaniaServiceInterface.AlarmStep.NoPositionFound);
                },
                () -> {
                    if (indication == Indication.Verbose) {
                        confirmAction();
                    }
                    NotificationUtils.removeAlarmNotification(this);
                    alarmStep(EvsaniaServiceInterface.AlarmStep.Calling);
                },
                () -> {
                    alarmStep(EvsaniaServiceInterface.AlarmStep.Finished);
                },
                alarmType);
        _alarmCycle.endedEvent().subscribe(() -> {
            NotificationUtils.removeAlarmNotification(this);
            // post alert to our server.
            ApiProxy.instance().postAlarm();
            _alarmCycle = null;
            // Passing null clears the step list and tells subscribers the alarm is over.
            alarmStep(null);
        });
        if (_manualSendPosition != null) {
            _manualSendPosition.terminate();
        }

        alarmStep(EvsaniaServiceInterface.AlarmStep.Started);
    }

    /**
     * Checks if device supports instant call and returns desired alarm type.
     */
    private AlarmType getAlarmType() {
        // No telephony gives OnlyMessage; with telephony, isArc picks MessageAndCall, otherwise
        // OnlyCall.
        if (!TelephonyUtils.isTelephonyAvailable(this)) {
            return AlarmType.OnlyMessage;
        } else {
            return settingsManager.isArc()
                    ? AlarmType.MessageAndCall
                    : AlarmType.OnlyCall;
        }
    }

    private void alarmStop() {
        if (_alarmCycle != null) {
            // Only asks the cycle to terminate; _alarmCycle is reset by the ended handler
            // subscribed in alarmStart.
            _alarmCycle.terminate();
        }
    }

    private void sendPosition() {
        if (_manualSendPosition != null) {
            return;
        }
        _manualSendPosition = _operations.register(
                createPosnSendPosition(Indication.Verbose, SendPosition.Type.Mposn, new Date()));
        _manualSendPosition.endedEvent().subscribe(() -> {
            _manualSendPosition = null;
            // The field is cleared before subscribers run, so positionSending reports no manual
            // send in progress.
            _positionSendingChanged.run();
        });
        _manualSendPosition.sentEvent().subscribe(sentPosition -> {
            _manualPositionSucceed.run();
        });
        // The failed event takes the subscription itself, so failures go straight to
        // manualPositionFailed subscribers.
        _manualSendPosition.failedEvent().subscribe(_manualPositionFailed);

        _sendingStats.subscribeTo(_manualSendPosition);
        // Run after the field is set, so clients now see a manual send in progress.
        _positionSendingChanged.run();
    }

    /**
     * A null Periodic terminates the current sender and disables the saved periodic state;
     * otherwise a new registered sender replaces the old one.
     */
    private void setPeriodic(final EvsaniaServiceInterface.Periodic periodic) {
        if (_periodicSender != null) {
            _periodicSender.terminate();
        }

        final boolean enable = periodic != null;
        if (!enable) {
            PeriodicPositionSender.disable(this);
        } else {
            _periodicSender =
                    _operations.register(new PeriodicPositionSender(
                            this, _sendingStats, periodic.minutes(), periodic.isSending()));
            _periodicSender.endedEvent().subscribe(
                    ()-> _periodicSender = null);
        }
    }

    private ServerRequestVerificator _verificator;

    private Runnable _positionRequested;

    private void startVerification() {
        // The verification operation is registered so onDestroy terminates it if still pending;
        // the string is its failure message.
        _operations.register(
                _verificator.performVerification(
                        getString(R.string.push_verification_failed)));
    }

    private void handleVerificationFailed(final Optional<String> alert) {
        // Without an alert text the token-expired message is shown before the app exits.
        NotificationUtils.showVerificationFailedNotification(this, alert.orElse(getString(R.string.token_expired_exit)));
        stopForeground(true);
        ExitActivity.exitApplication(this);
    }

    /**
     * Each method delegates to the enclosing service's fields and methods; clients reach it
     * through onBind.
     */
    public class Api extends Binder implements EvsaniaServiceInterface {
        @Override
        public boolean isAlarmActivated() {
            return EvsaniaService.this.isAlarmActivated();
        }

        @Override
        public void alarmStart() {
            EvsaniaService.this.userAlarmStart();
        }

        @Override
        public void alarmStop() {
            EvsaniaService.this.alarmStop();
        }

        @Override
        public void sendPosition() {
            EvsaniaService.this.sendPosition();
        }

        @Override
        public void cancelSendPosition() {
            // Terminating clears _manualSendPosition through its ended handler.
            if (_manualSendPosition != null) {
                _manualSendPosition.terminate();
            }
        }

        @Override
        public void terminate() {
            stopSelf();
        }

        @Override
        public List<AlarmStep> executedAlarmSteps() {
            // The live list, so callers see later steps and the clear at the end of a cycle.
            return _executedAlarmSteps;
        }

        @Override
        public Subscription<Receiver<AlarmStep>> alarmStepEvent() {
            return _alarmStepEvent;
        }

        @Override
        public Optional<AlarmType> currentAlarmStepsToBeDone() {
            // Empty when no alarm is running, otherwise the type the active cycle was built with.
            return Optional.ofNullable(_alarmCycle)
                    .map(cycle -> cycle.getType());
        }

        @Override
        public EvsaniaServiceInterface.DelayedAlarm delayedAlarm() {
            return _delayedAlarm;
        }

        @Override
        public void stopPeriodicIfItSending(boolean sending) {
            // Disables only when the running sender's mode matches the argument; for example true
            // stops a sender whose isSending is true and leaves a GPS-only sender running.
            if (_periodicSender != null && _periodicSender.isSending() == sending) {
                EvsaniaService.this.setPeriodic(null);
            }
        }

        @Override
        public Optional<Periodic> currentPeriodic() {
            return Optional.ofNullable(_periodicSender).map(sender ->
                    new Periodic(sender.minutesInterval(), sender.isSending()));
        }

        @Override
        public PositionSending positionSending() {
            // A snapshot built on each call, combining whether a manual send runs with the shared
            // stats.
            return new PositionSending(
                    _manualSendPosition != null,
                    _sendingStats.lastPositionSentTime(),
                    _sendingStats.countPositionsSent(),
                    _sendingStats.lastPositionSucceed());
        }

        @Override
        public Subscription<Runnable> positionSendingChanged() {
            return _positionSendingChanged;
        }
        @Override
        public Subscription<Runnable> manualPositionSucceed() {
            return _manualPositionSucceed;
        }
        @Override
        public Subscription<Runnable> manualPositionFailed() {
            return _manualPositionFailed;
        }

        @Override
        public Subscription<Receiver<BluetoothState>> bluetoothStatusChanged() {
            return _bluetoothStateChanged;
        }

        @Override
        public Location lastLocation() {
            return _lastPosition;
        }

        @Override
        public Optional<BluetoothButtonManager> bluetoothButtonManager() {
            return _bluetoothButtonManager;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind gets a new Api instance; all of them read the same service state.
        return new Api();
    }

    /**
     * A non-null step is appended and null clears the list; either way subscribers are notified.
     */
    private void alarmStep(EvsaniaServiceInterface.AlarmStep step) {
        if (step != null) {
            _executedAlarmSteps.add(step);
        } else {
            _executedAlarmSteps.clear();
        }
        _alarmStepEvent.receive(step);
    }

    private SendPosition
    createPosnSendPosition(final Indication indication, final SendPosition.Type type,
                           final Date activityStarted) {

        // Uses the on-request GPS timeout with fresh locations only over HTTP; only Verbose sends
        // subscribe the vibration.
        final SendPosition sp = new SendPosition(this, type,
                activityStarted,
                Gps_PosnTimeout, SendPosition.PositionAcceptStrategy.FRESH_ONLY,
                SendPosition.SmsAllowance.HttpOnly);

        if (indication == Indication.Verbose) {
            sp.sentEvent().subscribe(result -> sendPositionVibrate());
        }
        return sp;
    }

    private void sendPositionVibrate() {
        VibraUtils.vibrateIfPossible(this, SendPosition_VibrateLen);
    }

    /**
     * Package-private so collaborators in this package can request the confirmation vibration.
     */
    final void confirmAction() {
        VibraUtils.vibrateIfPossible(this, Confirm_VibrateLen);
    }

    final void bluetoothConnected(final BluetoothDeviceDescription device) {
        Toast.makeText(this, String.format(
                getString(R.string.bluetooth_notification_connected),
                device.toString()), Toast.LENGTH_SHORT).show();
        // The connected device's address becomes the saved default, so later adapter-on events and
        // restarts reconnect to it.
        settingsManager.setBluetoothDefaultDevice(device.address());
    }

    final void bluetoothDisconnected(final BluetoothDeviceDescription device) {
        Toast.makeText(this, String.format(
                getString(R.string.bluetooth_notification_disconnected),
                device.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * A short button press starts a manual send, which is ignored if one is already running.
     */
    final void bluetoothButtonClicked(final BluetoothDeviceDescription device) {
        sendPosition();
    }

    final void bluetoothButtonError(final BluetoothDeviceDescription device) {
        Toast.makeText(this, R.string.bluetooth_notification_error, Toast.LENGTH_SHORT).show();
    }

    public enum BluetoothState {
        ENABLED,
        DISABLED,
    }

    final void bluetoothButtonLongClicked(final BluetoothDeviceDescription device) {
        // A long button press starts an alarm with the vibration setting applied.
        userAlarmStart();
    }

    /**
     * Kept as fields so initBluetoothButton and onDestroy subscribe and unsubscribe the same
     * instances.
     */
    private final Receiver<BluetoothDeviceDescription> _bluetoothDeviceConnected =
            device -> bluetoothConnected(device);
    private final Receiver<BluetoothDeviceDescription> _bluetoothDeviceDisconnected =
            device -> bluetoothDisconnected(device);
    private final Receiver<BluetoothDeviceDescription> _bluetoothDeviceClicked =
            device -> bluetoothButtonClicked(device);
    private final Receiver<BluetoothDeviceDescription> _bluetoothDeviceLongClicked =
            device -> bluetoothButtonLongClicked(device);
    private final Receiver<BluetoothDeviceDescription> _bluetoothDeviceError =
            device -> bluetoothButtonError(device);

    /**
     * Passed to the reconnector, fired by the adapter listener and exposed to clients through Api.
     */
    private final ReceiverSubscription<BluetoothState> _bluetoothStateChanged
            = new ReceiverSubscription<>();

    /**
     * Silent is used for remote requests; Verbose adds the confirmation and send vibrations.
     */
    enum Indication {Silent, Verbose}

    /**
     * Fired for manual sends only: success from the sent event, failure directly as the
     * failed-event subscriber.
     */
    private final RunnableSubscription _manualPositionSucceed = new RunnableSubscription();
    private final RunnableSubscription _manualPositionFailed = new RunnableSubscription();
}
