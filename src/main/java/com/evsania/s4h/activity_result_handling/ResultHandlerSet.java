package com.evsania.s4h.activity_result_handling;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Handlers waiting for a result, each kept under the request code it was made for. The set is
 * Serializable so the pending handlers survive the activity being recreated.
 */
public class ResultHandlerSet<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Request codes stay within the lower 16 bits, as permission and activity requests require.
     */
    private static final int MAX_CODE = 0xFFFF;

    private final HashMap<Integer, T> _handlers = new HashMap<>();
    private int _lastCode = 0;

    /**
     * Picks a request code no pending handler holds, passes it to the function, which starts the
     * request, and stores the handler the function returns under that code.
     * @return the request code
     */
    public int add(Function<Integer, ? extends T> handlerForCode) {
        int code = nextFreeCode();
        // The handler is stored only after apply returns; a result for this code dispatched during
        // apply finds no handler and is ignored.
        T handler = handlerForCode.apply(code);
        _handlers.put(code, handler);
        return code;
    }

    /**
     * Removes the handler stored under the code and passes it to the action; a code with no
     * handler is ignored.
     */
    public void dispatch(int code, Consumer<? super T> action) {
        if (_handlers.containsKey(code)) {
            // Removed before the action runs, so each handler gets at most one result and its code
            // becomes free again.
            T handler = _handlers.remove(code);
            action.accept(handler);
        }
    }

    private int nextFreeCode() {
        do {
            // Codes run 1, 2, …, 0xFFFF and then wrap to 1, so 0 is never handed out: from 0xFFFF,
            // 0xFFFF % 0xFFFF + 1 = 1.
            _lastCode = _lastCode % MAX_CODE + 1;
        } while (_handlers.containsKey(_lastCode));
        return _lastCode;
    }
}
