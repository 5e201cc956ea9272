/*
 * Models a failed server exchange as one of three nested variants. In dispatch, each variant
 * invokes exactly one of three caller-supplied handlers: a message consumer for generic errors, a
 * message consumer for server-reported errors, or a runnable for connection failures. Callers can
 * therefore handle every case without type checks, and each variant ignores the handlers that
 * don't match it.
 */
package com.evsania.api.error;

import com.annimon.stream.function.Consumer;

/** Defines type of server interaction problem and dispatches it to the matching handler. */
public interface ServerInteractionProblem {
    /**
     * Handlers are matched by position, so callers must pass them in the order generic, server
     * message, connection failure.
     */
    void dispatch(Consumer<String> onGenericError, Consumer<String> onServerErrorMessage, Runnable onConnectionFailure);

    /** Generic problem with a message. */
    public static final class GenericError implements ServerInteractionProblem {

        private final String _message;

        public GenericError(String message) {
            _message = message;
        }

        @Override
        public void dispatch(Consumer<String> onGenericError, Consumer<String> onServerMessage,
                             Runnable onConnectionFailure) {
            onGenericError.accept(_message);
        }

        @Override
        public String toString() {
            return "GenericError{" +
                    "_message = " + _message +
                    '}';
        }
    }

    /** Server made an error message. */
    public static final class ServerErrorMessage implements ServerInteractionProblem {

        private final String _message;

        public ServerErrorMessage(String message) {
            _message = message;
        }

        @Override
        public void dispatch(Consumer<String> onGenericError, Consumer<String> onServerMessage,
                             Runnable onConnectionFailure) {
            // The parameter named onServerMessage here fills the interface's second slot,
            // onServerErrorMessage.
            onServerMessage.accept(_message);
        }

        @Override
        public String toString() {
            return "ServerErrorMessage{" +
                    "_message = " + _message +
                    '}';
        }
    }

    /** Connection to the server failed. */
    public static final class ConnectionFailure implements ServerInteractionProblem {
        @Override
        public void dispatch(Consumer<String> onGenericError, Consumer<String> onServerMessage, Runnable onConnectionFailure) {
            // This variant carries no message and no state, so its handler is a plain Runnable.
            onConnectionFailure.run();
        }

        @Override
        public String toString() {
            return "ConnectionFailure{" +
                    '}';
        }
    }

}
