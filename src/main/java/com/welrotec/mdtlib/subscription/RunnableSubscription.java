package com.welrotec.mdtlib.subscription;

/**
 * Event without a value: running it runs every subscribed runnable.
 */
public class RunnableSubscription extends ListenerList<Runnable> implements Runnable {
    @Override
    public void run() {
        // An exception thrown by a runnable stops the round, and later runnables are not run.
        notifyListeners(Runnable::run);
    }
}
