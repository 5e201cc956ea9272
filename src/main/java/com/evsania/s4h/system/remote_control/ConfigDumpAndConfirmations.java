/*
 * Builds the key/value list sent as a configuration dump, taking from a feature-to-value map only
 * the features named in a fixed list, in that list's order.
 */
package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ConfigDumpAndConfirmations {
    /**
     * The order here sets the order of the dump entries; the password features are kept in a
     * separate list and are not part of the dump.
     */
    private static final List<RemoteControl.Feature> FEATURES_SENT =
            Arrays.asList(
                    RemoteControl.Feature.ALNO,
                    RemoteControl.Feature.VMNO,
                    RemoteControl.Feature.LANO,
                    RemoteControl.Feature.MDFE,
                    RemoteControl.Feature.MDSL,
                    RemoteControl.Feature.NMFE,
                    RemoteControl.Feature.NMTS,
                    RemoteControl.Feature.DAAT,
                    RemoteControl.Feature.DAPB,
                    RemoteControl.Feature.TKFE,
                    RemoteControl.Feature.TKFT,
                    RemoteControl.Feature.LSFE,
                    RemoteControl.Feature.LSFT,
                    RemoteControl.Feature.MVFE,
                    RemoteControl.Feature.NTFE,
                    RemoteControl.Feature.VBFE,
                    RemoteControl.Feature.ASFE,
                    RemoteControl.Feature.ASUF);

    public static final List<RemoteControl.Feature> PASSWORD_ITEMS =
            Arrays.asList(
                    RemoteControl.Feature.SUAP,
                    RemoteControl.Feature.SAMP);


    /**
     * Each feature becomes a pair of its key and its mapped value; features absent from the map or
     * mapped to null are dropped, so an empty map gives an empty list. Example: a map holding only
     * TKFE and ALNO yields two pairs, with ALNO's pair first.
     */
    public static List<Pair<String, String>> prepareConfigDump(final Map<RemoteControl.Feature, String> data) {
        return Stream.of(FEATURES_SENT)
                .map(f -> Pair.create(f.key(), data.get(f)))
                .filter(p -> p.second != null)
                .collect(Collectors.toList());
    }
}
