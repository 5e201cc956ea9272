package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Filters pairs through the parser's findHandler check; the argument must be an android Pair, or
 * the cast throws.
 */
final class ParserPairFilter implements Predicate {
    private final RemoteControl.Parser parser;

    private ParserPairFilter(RemoteControl.Parser parser) {
        this.parser = parser;
    }

    public static Predicate lambdaFactory$(RemoteControl.Parser parser) {
        return new ParserPairFilter(parser);
    }

    @Override
    @LambdaForm$Hidden
    public boolean test(Object obj) {
        return this.parser._lambda_for_findHandler_1((Pair) obj);
    }
}
