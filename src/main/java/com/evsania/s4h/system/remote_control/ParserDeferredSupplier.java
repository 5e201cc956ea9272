package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Supplier;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Captures the parser, index and text so the parser's lookup runs only when get is called, not
 * when the supplier is built.
 */
final class ParserDeferredSupplier implements Supplier {
    private final RemoteControl.Parser parser;
    private final int index;
    private final String text;

    private ParserDeferredSupplier(RemoteControl.Parser parser, int index, String text) {
        this.parser = parser;
        this.index = index;
        this.text = text;
    }

    public static Supplier lambdaFactory$(RemoteControl.Parser parser, int index, String text) {
        return new ParserDeferredSupplier(parser, index, text);
    }

    @Override
    @LambdaForm$Hidden
    public Object get() {
        return this.parser._lambda_for_null_3(this.index, this.text);
    }
}
