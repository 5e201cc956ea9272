package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.function.Function;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Maps pairs through the parser's findHandler step; the argument must be an android Pair, or the
 * cast throws.
 */
final class ParserPairMapper implements Function {
    private final RemoteControl.Parser parser;

    private ParserPairMapper(RemoteControl.Parser parser) {
        this.parser = parser;
    }

    public static Function lambdaFactory$(RemoteControl.Parser parser) {
        return new ParserPairMapper(parser);
    }

    @Override
    @LambdaForm$Hidden
    public Object apply(Object obj) {
        return this.parser._lambda_for_findHandler_2((Pair) obj);
    }
}
