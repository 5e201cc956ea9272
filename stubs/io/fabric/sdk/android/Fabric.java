package io.fabric.sdk.android;

// Stand-in for the crash reporting SDK (outside code, not served here): a no-op.

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    /**
     * Would start the given kits; does nothing here.
     */
    public static void with(Context context, Object... kits) {
    }
}
