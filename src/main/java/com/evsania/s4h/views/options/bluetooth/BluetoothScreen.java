/*
 * Screen controller that lists nearby Bluetooth button devices, connects to the one the user
 * picks, and lets them choose one of four LED and sound modes for it. onActivate builds the mode
 * list, clears the service handle and starts a service connection whose callback,
 * onServiceConnected, stores the API and subscribes to Bluetooth status and device events that
 * drive the view. User actions such as refresh, device selection and mode change all go through
 * the optional service API, so they do nothing while it is empty. A mode change is sent to the
 * device and also saved in settings.
 */
package com.evsania.s4h.views.options.bluetooth;

import android.content.Context;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.welrotec.mdtlib.service.ConnectServiceOperation;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.R;
import com.evsania.s4h.bluetooth.BluetoothButtonManager;
import com.evsania.s4h.bluetooth.BluetoothDeviceDescription;
import com.evsania.s4h.dispatch.SettingsManager;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.service.EvsaniaServiceInterface;
import com.evsania.s4h.utils.BluetoothUtils;

import java.util.Arrays;
import java.util.List;

public class BluetoothScreen<ContextType extends HaveAndroidContext>
extends BasicViewController<ContextType, BluetoothView>
implements BluetoothViewControllerInterface
{

    @Override
    protected BluetoothView spawnView() {
        return new BluetoothView(this);
    }

    @Override
    public void onActivate(ContextType context)
    {
        super.onActivate(context);
        // The four matchers cover every combination of the led and sound flags, so handleModes can
        // find a match for any pair of booleans the manager reports.
        _modes = Arrays.asList(
            new DeviceStateMatcher(true, true, getString(R.string.bluetooth_mode_normal)),
            new DeviceStateMatcher(true, false, getString(R.string.bluetooth_mode_sound_disabled)),
            new DeviceStateMatcher(false, true, getString(R.string.bluetooth_mode_led_disabled)),
            new DeviceStateMatcher(false, false, getString(R.string.bluetooth_mode_all_disabled))
        );
        // Reset on each activation; until onServiceConnected sets it, refresh, selection and mode
        // changes are silently skipped.
        _optApi = Optional.empty();
        // onServiceConnected is passed as the callback of this operation, which is registered with
        // terminateOnDeactivate.
        terminateOnDeactivate(new ConnectServiceOperation<>(androidContext(), EvsaniaService.class,
                this::onServiceConnected));
    }

    @Override
    public Context androidContext()
    {
        return context().androidContext();
    }

    @Override
    public void onRefresh()
    {
        // The list is emptied first so the scan started below refills it through the
        // onDeviceDiscovered subscription; the connected device is re-marked as selected before
        // scanning.
        view().clearDevices();
        _optApi.flatMap(EvsaniaServiceInterface::bluetoothButtonManager).flatMap(BluetoothButtonManager::connectedDevice).ifPresent(view()::setSelectedDevice);
        _optApi.flatMap(EvsaniaServiceInterface::bluetoothButtonManager).ifPresent((btManager) -> {
            btManager.startScan();
        });
    }

    @Override
    public void onDeviceSelected(BluetoothDeviceDescription device)
    {
        _optApi.flatMap(EvsaniaServiceInterface::bluetoothButtonManager).ifPresent((btManager) -> {
            // Only the address is passed here; the view changes later, when onDeviceConnected
            // fires.
            btManager.connectToDevice(device.address());
        });
    }

    @Override
    public void onModeChanged(DeviceStateMatcher state)
    {
        _optApi.flatMap(EvsaniaServiceInterface::bluetoothButtonManager).ifPresent((btManager) ->
        {
            btManager.setDeviceState(state.led(), state.sound());
            // Kept in settings too: the service starts the manager with the saved mode.
            SettingsManager.instance(androidContext()).setBluetoothLedStatus(state.led());
            SettingsManager.instance(androidContext()).setBluetoothSoundStatus(state.sound());
        });
    }

    private String getString(int resId)
    {
        return androidContext().getString(resId);
    }

    final void onServiceConnected(EvsaniaServiceInterface service)
    {
        // ofNullable means a null service leaves _optApi empty, and then none of the subscriptions
        // below are made.
        _optApi = Optional.ofNullable(service);
        _optApi.ifPresent(api ->
        {
            keepSubscribedWhileActive(api.bluetoothStatusChanged(), state ->
            {
                // A disabled adapter hides the list and the device settings; any other state
                // restarts scanning so the list refills.
                if (state == EvsaniaService.BluetoothState.DISABLED)
                {
                    view().clearDevices();
                    view().deviceSettingsShow(false);
                }
                else
                {
                    api.bluetoothButtonManager().ifPresent(BluetoothButtonManager::startScan);
                }
            });

        });

        _optApi.flatMap(EvsaniaServiceInterface::bluetoothButtonManager).ifPresent(btManager ->
        {
            // Scanning here only covers an adapter that is already on; if it is turned on later,
            // the status subscription above starts the scan.
            if (BluetoothUtils.isBluetoothEnabled()) btManager.startScan();
            // A device that is already connected when the service binds gets its settings shown at
            // once, without waiting for an onDeviceConnected event.
            btManager.connectedDevice().ifPresent(device ->
            {
                view().setSelectedDevice(device);
                setupDeviceSettings(btManager);
            });
            keepSubscribedWhileActive(btManager.onDeviceDiscovered(), view()::addDevice);
            keepSubscribedWhileActive(btManager.onDeviceConnected(), device ->
            {
                // Scan results are dropped once a device connects, leaving only the selected
                // device shown.
                view().clearDevices();
                view().setSelectedDevice(device);
                setupDeviceSettings(btManager);

            });

            keepSubscribedWhileActive(btManager.onDeviceDisconnected(), i ->
            {
                view().removeSelection();
                view().deviceSettingsShow(false);
            });
            keepSubscribedWhileActive(btManager.onError(), i ->
            {
                view().clearDevices();
                view().deviceSettingsShow(false);
            });
        });
    }

    private void setupDeviceSettings(BluetoothButtonManager btManager)
    {
        handleModes(btManager);
        view().setBatteryLevel(btManager.getBatteryLevel());
        view().deviceSettingsShow(true);
    }

    // Selects the mode matching the device's current LED and sound state.
    private void handleModes(BluetoothButtonManager btManager)
    {
        // Example: a manager reporting LED off and sound on matches the third matcher (false,
        // true), so index 2 is selected; orElseThrow only fires if no matcher has both flags
        // equal.
        DeviceStateMatcher current = Stream.of(_modes).filter(mode -> mode.led() == btManager.getLedStatus() && mode.sound() == btManager.getSoundStatus()).findFirst().orElseThrow(() ->
                new IllegalStateException(
                        "Incorrect state of btDevice"));
        // indexOf returns the position of that matcher in _modes, which the view uses as the
        // selected mode.
        view().setModes(_modes, _modes.indexOf(current));
    }

    private transient List<DeviceStateMatcher> _modes;
    private transient Optional<EvsaniaServiceInterface> _optApi;

}
