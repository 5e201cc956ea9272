package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Function;

import java.lang.invoke.LambdaForm$Hidden;

/**
 * Stateless handler mapper, so one shared instance serves every caller; it is handed off to the
 * parser's findHandler step.
 */
final class ParserHandlerMapper implements Function {
    private static final ParserHandlerMapper instance = new ParserHandlerMapper();

    private ParserHandlerMapper() {
    }

    public static Function lambdaFactory$() {
        return instance;
    }

    @Override
    @LambdaForm$Hidden
    public Object apply(Object obj) {
        return RemoteControl.Parser._lambda_for_findHandler_0((RemoteMessageHandler) obj);
    }
}
