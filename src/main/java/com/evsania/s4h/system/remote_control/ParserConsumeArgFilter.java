package com.evsania.s4h.system.remote_control;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Stateless pair filter for the consumeArg step, so one shared instance is returned on every call.
 */
final class ParserConsumeArgFilter implements Predicate {
    private static final ParserConsumeArgFilter instance = new ParserConsumeArgFilter();

    private ParserConsumeArgFilter() {
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public boolean test(Object obj) {
        return RemoteControl.Parser._lambda_for_consumeArg_6((Pair) obj);
    }
}
