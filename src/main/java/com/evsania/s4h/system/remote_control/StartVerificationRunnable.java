/*
 * Wraps RemoteControlContext's startVerification action as a Runnable, with the context fixed at
 * creation and verification started only when run is invoked.
 */
package com.evsania.s4h.system.remote_control;

final class StartVerificationRunnable implements Runnable {
    private final RemoteControlContext remoteControlContext;

    private StartVerificationRunnable(RemoteControlContext remoteControlContext) {
        this.remoteControlContext = remoteControlContext;
    }

    public static Runnable create(RemoteControlContext remoteControlContext) {
        return new StartVerificationRunnable(remoteControlContext);
    }

    @Override
    public void run() {
        this.remoteControlContext.startVerification();
    }
}
