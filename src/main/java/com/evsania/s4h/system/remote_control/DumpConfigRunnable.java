/*
 * Defers RemoteControl's dumpConfig behind a Runnable, holding the RemoteControl reference until
 * run is invoked.
 */
package com.evsania.s4h.system.remote_control;

final class DumpConfigRunnable implements Runnable {
    private final RemoteControl remoteControl;

    private DumpConfigRunnable(RemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    public static Runnable create(RemoteControl remoteControl) {
        return new DumpConfigRunnable(remoteControl);
    }

    @Override
    public void run() {
        this.remoteControl.dumpConfig();
    }
}
