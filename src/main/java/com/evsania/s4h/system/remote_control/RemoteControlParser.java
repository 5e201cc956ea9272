/*
 * Splits a remote-control command string into handler codes and their arguments, keeping the
 * unconsumed text in one mutable field. Callers alternate findHandler and consumeArg while
 * haveMore is true, and each call trims what it used: for handlers coded a and b, "a:1, b:2"
 * yields handler a, arg "1", then handler b, arg "2".
 */
package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Supplier;

import java.util.Arrays;
import java.util.List;

class RemoteControlParser {

    final RemoteControl remoteControl;
    /**
     * Unconsumed remainder of the command; it shrinks with each call and is never reset.
     */
    private String parts;

    RemoteControlParser(RemoteControl rc, String parts) {
        remoteControl = rc;
        this.parts = parts;
    }

    // Finds the handler whose "code:" starts the remaining text and consumes that prefix.
    final Optional<RemoteMessageHandler<?>> findHandler() {
        // Handlers are tried in their stored order, so the first whose code matches wins.
        return Stream.of(remoteControl._handlers)
                .map(h -> Pair.create(h.code() + ":", h))
                .filter(h -> parts.startsWith(h.first))
                .findFirst()
                .map(pair -> {
                    parts = parts.substring(pair.first.length());
                    return pair.second;
                });
    }

    // Takes the text up to the earliest separator followed by a handler code,
    // or everything that is left when no such separator exists.
    final String consumeArg() {
        List<String> prefixes = Arrays.asList(", ", ",");

        return Stream.of(remoteControl._handlers)
                .flatMap(h -> Stream.of(prefixes).map(prefix -> {
                    String codeAndPrefix = prefix + h.code();
                    int startIndex = parts.indexOf(codeAndPrefix);
                    return Pair.create(startIndex, (Supplier<String>) () -> {
                        String arg = parts.substring(0, startIndex);
                        // Only the separator is dropped, leaving the next handler code at the
                        // start for findHandler.
                        parts = parts.substring(startIndex + prefix.length());
                        return arg;
                    });
                }))
                .filter(p -> p.first >= 0)
                .min((l, r) -> l.first.compareTo(r.first))
                .map(p -> p.second)
                .orElse(() -> {
                    // With no later code found, the rest is the argument, and emptying it makes
                    // haveMore false.
                    String arg = parts;
                    parts = "";
                    return arg;
                })
                .get();
    }

    final boolean haveMore() {
        return parts.length() > 0;
    }
}
