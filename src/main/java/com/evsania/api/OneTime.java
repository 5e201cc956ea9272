/*
 * Wraps a Runnable so that only the first run() call reaches it and later calls do nothing.
 */
package com.evsania.api;

class OneTime implements Runnable {

    private Runnable _slave;
    private boolean _fired;

    public OneTime(Runnable slave) {
        _slave = slave;
    }

    @Override
    public void run() {
        if (! _fired) {
            _fired = true;
            _slave.run();
        }
    }
}
