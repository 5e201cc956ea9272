package com.welrotec.mdtlib.widgets;

import android.content.Context;
import android.widget.Toast;

import com.welrotec.mdtlib.concurrency.CTHandler;

/** Simple Toast message which can be closed preliminary when activity itself
 * will decide that it's time for Toast to close regardless its timeout expiration. */

public class TimeLimitedToast {
    private Context context;
    private String text;
    private Toast _toast;
    private int closeAfter = 0;
    private Runnable onClose;

    public TimeLimitedToast(Context context, String text, int closeAfter) {
        this.context = context;
        this.text = text;
        this.closeAfter = closeAfter;

        // The toast is shown as soon as it is constructed; there is no separate show call.
        show();
    }

    public TimeLimitedToast(Context context, int textResourceId, int closeAfter) {
        this(context, context.getString(textResourceId), closeAfter);
    }

    /**
     * Creates Toast which can be closed preliminary when activity itself will decide
     * that it's time for Toast to close regardless its timeout expiration.
     * onClose will run in the moment of closing Toast.
     * */

    public TimeLimitedToast(Context context, int textResourceId, int closeAfter, Runnable onClose) {
        // onClose is assigned after the delegated constructor has already shown the toast, which
        // is safe only because the close runnable reads it later on the handler.
        this(context, context.getString(textResourceId), closeAfter);

        this.onClose = onClose;
    }

    private void show() {
        _toast = Toast.makeText(context, text, Toast.LENGTH_LONG);

        _toast.show();

        // The toast uses LENGTH_LONG, so closeAfter (milliseconds) can only shorten its display,
        // not extend it.
        CTHandler.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_toast != null) {
                    _toast.cancel();
                }

                // Clearing the toast makes a later close() a no-op once the timeout has fired.
                _toast = null;

                if (onClose != null){
                    onClose.run();
                }
            }
        },closeAfter);
    }

    /**
     * Closes the Toast.
     * */
    
    public void close() {
        if (_toast != null) {
            _toast.cancel();

            _toast = null;
            // Dropping onClose means an early close never runs the callback when the delayed
            // runnable fires.
            onClose = null;
        }
    }
}
