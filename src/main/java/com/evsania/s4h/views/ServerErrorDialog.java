/*
 * Turns a server interaction problem into the matching dialog, and returns the handler so callers
 * can pass it wherever errors are reported.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.annimon.stream.function.Consumer;
import com.evsania.api.error.ServerInteractionProblem;
import com.evsania.s4h.views.dialogs.Dialogs;

public final class ServerErrorDialog
{
    public static Consumer<ServerInteractionProblem> handle(int noConnectionErrorMessage,
            Context context)
    {
        // A fatal problem shows the generic dialog and a warning shows the server's message. The
        // third case, which carries no data, shows the connection error with the caller's message.
        return (problem) -> problem.dispatch(
                (fatal) -> Dialogs.showGenericInteractionProblem(context, fatal),
                (warning) -> Dialogs.showServerMessage(context, warning),
                () -> Dialogs.showConnectionError(noConnectionErrorMessage, context)
        );
    }
}
