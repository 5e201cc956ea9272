/*
 * Adapts MandownSettings' enable setter to a raw Consumer, so a value handed over as Object
 * switches that setting on or off.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Consumer;
import com.evsania.s4h.dispatch.MandownSettings;

final class MandownEnabledConsumer implements Consumer {
    private final MandownSettings mandownSettings;

    private MandownEnabledConsumer(MandownSettings mandownSettings) {
        this.mandownSettings = mandownSettings;
    }

    public static Consumer create(MandownSettings mandownSettings) {
        return new MandownEnabledConsumer(mandownSettings);
    }

    @Override
    public void accept(Object obj) {
        // Non-Boolean input throws ClassCastException at this cast before MandownSettings is
        // called.
        this.mandownSettings.setMandownEnabled((Boolean) obj);
    }
}
