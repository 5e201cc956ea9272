/*
 * Holds one lazily created Handler, bound to the looper of the first thread that calls init, get
 * or post, and posts runnables through it.
 */
package com.welrotec.mdtlib.concurrency;

import android.os.Handler;

public class CTHandler {
    private static Handler _handler;

    public static void init() {
        get();
    }

    public static Handler get() {
        if (_handler == null) {
            _handler = new Handler();
        }
        return _handler;
    }

    public static void post(Runnable runnable) {
        get().post(runnable);
    }

    public static void putHandlerUseThisMethodForTestingOnly(Handler handler) {
        _handler = handler;
    }
}
