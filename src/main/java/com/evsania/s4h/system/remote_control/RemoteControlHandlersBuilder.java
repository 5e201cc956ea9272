/*
 * Collects remote-control message handlers and matching config readers for named features. Each
 * setting registration (string, integer or bool) adds a handler that parses the incoming argument,
 * calls the setter, and reports the before/after values through the onValueSet callback, and it
 * also adds a reader of the current value for the config dump. Action registrations add only a
 * handler. The handlers() and configDump() methods copy the lists at call time, so they should be
 * called after every feature has been registered.
 */
package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Supplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class RemoteControlHandlersBuilder {

    /**
     * Called once per successful setting change with the feature and its old and new string
     * values; it is not called for actions.
     */
    private final Consumer<ValueChange> _onValueSet;

    RemoteControlHandlersBuilder(final Consumer<ValueChange> onValueSet) {
        _onValueSet = onValueSet;
    }

    public List<RemoteMessageHandler<?>> handlers() {
        return new ArrayList<>(_handlers);
    }

    Supplier<Map<RemoteControl.Feature, String>> configDump() {
        // The list of readers is fixed here, but each get() of the returned supplier reads the
        // current values again.
        final List<Supplier<Pair<RemoteControl.Feature, String>>> dumpers = new ArrayList<>(_configDumpers);
        return () -> Stream.of(dumpers).map(Supplier::get).collect(Collectors.toMap(p -> p.first, p -> p.second));
    }

    public void string(final RemoteControl.Feature feature, final Consumer<String> setter, final Supplier<String> getter) {
        settingWithConfirmation(feature, s -> Optional.of(s), setter, getter, id -> id);
    }

    public void integer(final RemoteControl.Feature feature, final Consumer<Integer> setter, final Supplier<Integer> getter) {
        settingWithConfirmation(feature, this::toInt, setter, getter, i -> i.toString());
    }

    public void bool(final RemoteControl.Feature feature, final Consumer<Boolean> setter, final Supplier<Boolean> getter) {
        // Booleans are shown as "1" or "0", the same form toBool accepts, so a dumped value can be
        // sent back unchanged.
        settingWithConfirmation(feature, this::toBool, setter, getter, val -> val ? Integer.toString(TRUE_INT_VALUE) : Integer.toString(FALSE_INT_VALUE));
    }

    // Registers a handler that applies the parsed value and reports the old and new string values.
    private <T> void settingWithConfirmation(final RemoteControl.Feature feature, final Function<String, Optional<? extends T>> parseArg, final Consumer<? super T> setter, final Supplier<? extends T> getter, final Function<? super T, String> toString) {
        final Supplier<String> currentStringValue = () -> toString.apply(getter.get());
        _handlers.add(new RemoteMessageHandler<>(feature.key(), parseArg, o -> {
            // The getter is read before and after the setter, so the report holds what the getter
            // returns, not the raw argument; it is sent even when both values are equal.
            final String previousValue = currentStringValue.get();
            setter.accept(o);
            final String newValue = currentStringValue.get();
            _onValueSet.accept(new ValueChange(feature, previousValue, newValue));
        }));
        _configDumpers.add(() -> Pair.create(feature, currentStringValue.get()));
    }

    // The action runs only when the argument parses to true.
    public void action(final RemoteControl.Feature feature, final Runnable action) {
        // "1" runs the action, while "0", other integers and non-numeric text parse to empty and
        // do nothing.
        _handlers.add(new RemoteMessageHandler<>(feature.key(), s -> toBool(s).filter(isTrue -> isTrue), ignored -> action.run()));
    }

    private final List<RemoteMessageHandler<?>> _handlers = new ArrayList<>();
    private final List<Supplier<Pair<RemoteControl.Feature, String>>> _configDumpers = new ArrayList<>();

    private final int TRUE_INT_VALUE = 1;
    private final int FALSE_INT_VALUE = 0;

    /**
     * Only exactly 1 or 0 maps to a value: "1" gives true, "0" gives false, and "2" or "abc" give
     * empty.
     */
    final Optional<Boolean> toBool(final String string) {
        return toInt(string)
                .flatMap(intValue -> {
                    if (intValue == TRUE_INT_VALUE) {
                        return Optional.of(true);
                    } else if (intValue == FALSE_INT_VALUE) {
                        return Optional.of(false);
                    } else {
                        return Optional.empty();
                    }
                });
    }

    final Optional<Integer> toInt(final String string) {
        try {
            // Integer.valueOf throws NumberFormatException for null, blank, out-of-range or
            // non-numeric text, so all of these become empty.
            return Optional.of(Integer.valueOf(string));
        } catch (final NumberFormatException e) {
            return Optional.empty();
        }
    }
}
