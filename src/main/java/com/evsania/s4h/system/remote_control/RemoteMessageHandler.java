/*
 * Binds a message code to a parser and a processor, so the processor receives only arguments that
 * parse successfully. The constructor rejects a null code with NullPointerException and a null
 * parser or processor with IllegalArgumentException.
 */
package com.evsania.s4h.system.remote_control;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

public final class RemoteMessageHandler<T> {

    public RemoteMessageHandler(final String code, final Function<String, Optional<? extends T>> parseArg, final Consumer<? super T> processor) {
        if (code == null) {
            throw new NullPointerException("code is null");
        } else if (parseArg == null) {
            throw new IllegalArgumentException("parseArg is null");
        } else if (processor == null) {
            throw new IllegalArgumentException("processor is null");
        }
        _code = code;
        _parseArg = parseArg;
        _processor = processor;
    }

    public String code() {
        return _code;
    }

    public void handle(final String arg) {
        // When parsing gives empty, the argument is dropped silently, with no error and no call to
        // the processor.
        _parseArg.apply(arg).ifPresent(_processor);
    }

    private final String _code;
    private final Function<String, Optional<? extends T>> _parseArg;
    private final Consumer<? super T> _processor;
}
