/*
 * Wraps RemoteControlContext's sendPosition action as a Runnable, with the context fixed at
 * creation and the position sent only when run is called.
 */
package com.evsania.s4h.system.remote_control;

final class SendPositionRunnable implements Runnable {
    private final RemoteControlContext remoteControlContext;

    private SendPositionRunnable(RemoteControlContext remoteControlContext) {
        this.remoteControlContext = remoteControlContext;
    }

    public static Runnable create(RemoteControlContext remoteControlContext) {
        return new SendPositionRunnable(remoteControlContext);
    }

    @Override
    public void run() {
        this.remoteControlContext.sendPosition();
    }
}
