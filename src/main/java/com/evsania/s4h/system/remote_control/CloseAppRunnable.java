/*
 * Adapts SettingsManager's autostart flag to a raw Supplier, and each get queries the settings
 * again, so later changes show up without rebuilding the supplier.
 */
package com.evsania.s4h.system.remote_control;

/**
 * Wraps RemoteControlContext's closeApp action as a Runnable, with the context fixed at creation
 * and the close happening only when run is called.
 */
final class CloseAppRunnable implements Runnable {
    private final RemoteControlContext remoteControlContext;

    private CloseAppRunnable(RemoteControlContext remoteControlContext) {
        this.remoteControlContext = remoteControlContext;
    }

    public static Runnable create(RemoteControlContext remoteControlContext) {
        return new CloseAppRunnable(remoteControlContext);
    }

    @Override
    public void run() {
        this.remoteControlContext.closeApp();
    }
}
