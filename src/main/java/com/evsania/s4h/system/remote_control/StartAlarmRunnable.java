/*
 * Wraps RemoteControlContext's startAlarm action as a Runnable, with the context fixed at creation
 * and the alarm started only when run is called.
 */
package com.evsania.s4h.system.remote_control;

final class StartAlarmRunnable implements Runnable {
    private final RemoteControlContext remoteControlContext;

    private StartAlarmRunnable(RemoteControlContext remoteControlContext) {
        this.remoteControlContext = remoteControlContext;
    }

    public static Runnable create(RemoteControlContext remoteControlContext) {
        return new StartAlarmRunnable(remoteControlContext);
    }

    @Override
    public void run() {
        this.remoteControlContext.startAlarm();
    }
}
