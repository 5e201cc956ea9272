package com.evsania.s4h.system.remote_control;

import com.annimon.stream.function.Function;

import java.lang.invoke.LambdaForm$Hidden;
import java.util.List;

/**
 * Binds the argument list that the parser's consumeArg step uses for each handler; the list is
 * shared with the caller, not copied.
 */
final class ParserConsumeArgMapper implements Function {
    private final RemoteControl.Parser parser;
    private final List args;

    private ParserConsumeArgMapper(RemoteControl.Parser parser, List args) {
        this.parser = parser;
        this.args = args;
    }

    public static Function lambdaFactory$(RemoteControl.Parser parser, List args) {
        return new ParserConsumeArgMapper(parser, args);
    }

    @Override
    @LambdaForm$Hidden
    public Object apply(Object obj) {
        return this.parser._lambda_for_consumeArg_5(this.args, (RemoteMessageHandler) obj);
    }
}
