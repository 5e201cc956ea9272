package com.evsania.s4h.system.remote_control;

import com.evsania.s4h.dispatch.SettingsManager;

import java.util.Map;

/**
 * These are the side effects remote handlers may trigger.
 */
public interface RemoteControlContext {

    SettingsManager settings();

    void startAlarm();

    void startVerification();

    void closeApp();

    void sendConfigDump(Map<RemoteControl.Feature, String> dump);

    void sendPosition();

    /**
     * The old and new values are passed as strings, to acknowledge a setting change.
     */
    void sendValueSetConfirmation(RemoteControl.Feature feature,
                                  String oldValue,
                                  String newValue);
}
