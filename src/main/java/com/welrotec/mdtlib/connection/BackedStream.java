package com.welrotec.mdtlib.connection;

import android.os.Handler;
import android.util.Log;

import com.welrotec.mdtlib.functional.Cancellable;
import com.welrotec.mdtlib.functional.Receiver;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream-facade, that optimizes behavior of other stream.
 * Performs transparent recovery by starting {@link RecoveryWay recoveryWay},
 * when underlying stream fails to read or initialize properly.
 * Tries to provide other stream from stream-factory, when user reads
 * not-completely-read-stream with some reading operation.
 */
public final class BackedStream extends InputStream {
    /**
     * Lock and condition object guarding the state, _stream and _error; readers wait on it until a
     * stream or an error arrives.
     */
    private Object _stateChange = new Object();
    /**
     * Starts clean: no stream is requested until the first read, skip or available call.
     */
    private State _currentState = new StateClean();
    private IOException _error;
    private InputStream _stream;
    private final StreamFactory _streamFactory;
    /**
     * Bytes consumed so far; passed to the factory so a replacement stream resumes at the same
     * position.
     */
    private long _streamOffset;
    private final RecoveryStrategy _recoveryStrategy;
    private final Handler _handler;

    /**
     * Create new {@link BackedStream}.
     *
     * @param streamFactory    stream factory.
     * @param recoveryStrategy stream recovery strategy.
     */
    public BackedStream(StreamFactory streamFactory, RecoveryStrategy recoveryStrategy) {
        _streamFactory = streamFactory;
        _recoveryStrategy = recoveryStrategy;
        // Created on the constructing thread, so factory requests, recovery decisions and closing
        // all run on that thread's looper.
        _handler = new Handler();
    }

    @Override
    public void close() throws IOException {
        synchronized (_stateChange) {
            // Closing twice is a no-op, so the factory and strategy are closed at most once by
            // this path.
            if (!(_currentState instanceof StateClosed)) {
                switchState(new StateClosed());
            }
        }
    }

    @Override
    public void mark(int readlimit) {
        throw new RuntimeException("This stream does not supports marking.");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new RuntimeException("This stream does not supports marking.");
    }

    @Override
    public synchronized int available() throws IOException {
        return (int) doAction(new Action() {
            @Override
            public long doAction(InputStream stream) throws IOException {
                return stream.available();
            }
        });
    }

    @Override
    public synchronized int read(final byte[] buffer) throws IOException {
        return (int) doAction(new Action() {
            @Override
            public long doAction(InputStream stream) throws IOException {
                long retval = stream.read(buffer);
                // A read that returns -1 at end of stream leaves the offset as it is.
                if (retval > 0) _streamOffset += retval;
                return retval;
            }
        });
    }

    @Override
    public synchronized int read() throws IOException {
        return (int) doAction(new Action() {
            @Override
            public long doAction(InputStream stream) throws IOException {
                long retval = stream.read();
                // Counts one byte unless read returns -1 at end of stream.
                if (retval != -1) _streamOffset += 1;
                return retval;
            }
        });
    }

    /**
     * Like the other read and available, this method and skip are synchronized on the instance,
     * so the stream and the offset have one reader at a time.
     */
    @Override
    public synchronized int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return (int) doAction(new Action() {
            @Override
            public long doAction(InputStream stream) throws IOException {
                long retval = stream.read(buffer, offset, length);
                if (retval > 0) _streamOffset += retval;
                return retval;
            }
        });
    }

    @Override
    public synchronized long skip(final long byteCount) throws IOException {
        return doAction(new Action() {
            @Override
            public long doAction(InputStream stream) throws IOException {
                long retval = stream.skip(byteCount);
                _streamOffset += retval;
                return retval;
            }
        });
    }

    /**
     * Loops until the action succeeds or the state throws: each IOException moves to recovery, and
     * the next pass blocks until recovery yields a stream or an error.
     */
    private long doAction(Action action) throws IOException {
        for(;;) {
            InputStream stream;
            synchronized (_stateChange) {
                // prepareStream may block in blockUntilStream, which releases this lock while
                // waiting so handler callbacks can change state.
                stream = _currentState.prepareStream();
            }
            try {
                return action.doAction(stream);
            } catch (IOException e) {
                synchronized (_stateChange) {
                    // A read failing because close ran meanwhile leaves the stream closed; the next
                    // pass then throws.
                    if (!(_currentState instanceof StateClosed)) {
                        switchState(new StateRecovering(e));
                    }
                }
            }
        }
    }

    /**
     * Waits until a stream or an error is set. Interrupts are ignored and the wait resumes, so
     * only a state change ends it.
     */
    private InputStream blockUntilStream() throws IOException {
        synchronized (_stateChange) {
            while (_stream == null && _error == null) {
                try {
                    _stateChange.wait();
                } catch (InterruptedException ignored) {
                }
            }
            // A ready stream wins over a stale error.
            if (_stream != null) {
                return _stream;
            } else if (_error != null) {
                throw _error;
            } else {
                throw new RuntimeException("Panic: unblocked with no error or stream!");
            }
        }
    }

    private void wakeUpWithError(IOException error) {
        synchronized (_stateChange) {
            _error = error;
            _stateChange.notifyAll();
        }
    }

    private void wakeUpWithStream(InputStream stream) {
        synchronized (_stateChange) {
            _stream = stream;
            _stateChange.notifyAll();
        }
    }

    /**
     * The old state is closed before the new one opens, so the old state's cleanup can no longer
     * trigger its own transitions.
     */
    private void switchState(State nextState) {
        synchronized (_stateChange) {
            _currentState.closeState();
            _currentState = nextState;
            _currentState.openState();
        }
    }

    private interface Action {
        long doAction(InputStream stream) throws IOException;
    }

    /**
     * Stream factory for {@link BackedStream}.
     */
    public interface StreamFactory {
        /**
         * Method must request new stream for reading in posted message
         * of underlying message handler as soon as possible.
         * Method is called when there is no ready-to-use stream.
         *
         * @param offset     requested offset.
         * @param onStream   callback for successfully requested stream.
         * @param onError    callback for failed request of stream.
         * @return handle for cancelling the request.
         */
        public Cancellable requestStream(long offset, Receiver<InputStream> onStream, Runnable onError);

        /**
         * Close stream-factory.
         */
        void close();
    }

    /**
     * Strategy for selection of {@link RecoveryWay RecoveryWay}.
     */
    public interface RecoveryStrategy {
        /**
         * Decide, what method of recovery from exception should be used.
         * Decision method must be executed at underlying message thread,
         * but must not run any heavy blocking logic (such as interactively
         * asking user to choose, what method to use). It is recommended to
         * return decision immediately, but to process the result into request
         * ({@link Cancellable}) and store it until it became available.
         *
         * @param error       error being handled.
         * @param recoveryWay way of recovery for chosen by decider.
         * @return request to decide with chosen method of recovery.
         */
        Cancellable decideRecoveryWay(IOException error, RecoveryWay recoveryWay);

        /**
         * Closes recovery strategy. Must be called after recovery strategy
         * is not needed anymore.
         */
        void close();
    }

    /**
     * Selected recovery for {@link RecoveryStrategy}.
     */
    public interface RecoveryWay {
        /**
         * Retry non-recovered operation directly.
         */
        public void retry();

        /**
         * Interrupt operation with error.
         */
        public void fail();
    }

    /**
     * Initial state. It is never opened, so openState must stay unreachable.
     */
    private final class StateClean implements State {
        @Override
        public InputStream prepareStream() throws IOException {
            // Schedules the stream request, then waits for it on the calling thread.
            switchState(new StateWaitingForStream());
            return blockUntilStream();
        }

        @Override
        public void openState() {
            // Nothing switches into a clean state; an open call here means the state machine is
            // corrupted.
            throw new RuntimeException("Panic! openState must not be called in StateClean.");
        }

        @Override
        public void closeState() {
        }
    }

    /**
     * A stream request is in progress. The request is posted to the handler, so the factory is
     * always called on the handler thread.
     */
    private final class StateWaitingForStream implements State {
        private Cancellable _streamRequest;
        private boolean _closed;

        @Override
        public InputStream prepareStream() throws IOException {
            return blockUntilStream();
        }

        @Override
        public void openState() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    requestStream();
                }
            });
        }

        private void requestStream() {
            synchronized (_stateChange) {
                // The state may have been closed before the posted request ran; in that case
                // nothing is requested.
                if (!_closed) {
                    _streamRequest = _streamFactory.requestStream(_streamOffset, new Receiver<InputStream>() {
                        @Override
                        public void receive(InputStream readyStream) {
                            onStreamReady(readyStream);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (_stateChange) {
                                // Like a late stream, a late failure does not replace a newer
                                // state.
                                if (!_closed) {
                                    switchState(new StateError(new IOException("Failed to create stream.")));
                                }
                            }
                        }
                    });
                }
            }
        }

        private void onStreamReady(InputStream readyStream) {
            synchronized (_stateChange) {
                _streamRequest = null;
                // A stream that arrives after this state was left is closed here so it does not
                // leak.
                if (_closed) {
                    try {
                        readyStream.close();
                    } catch (IOException e) {
                        Log.e("BackedStream", "Failed to close stream: " + Log.getStackTraceString(e));
                    }
                } else {
                    switchState(new StateReady(readyStream));
                }
            }
        }

        /**
         * Cancellation is posted so cancel runs on the handler thread, like the request itself.
         */
        @Override
        public void closeState() {
            synchronized (_stateChange) {
                _closed = true;
                if (_streamRequest != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            closeRequest();
                        }
                    });
                }
            }
        }

        private void closeRequest() {
            synchronized (_stateChange) {
                if (_streamRequest != null) {
                    _streamRequest.cancel();
                    _streamRequest = null;
                }
            }
        }
    }

    private final class StateReady implements State {
        private InputStream _streamToSet;

        public StateReady(InputStream stream) {
            _streamToSet = stream;
        }

        /**
         * Returns the shared _stream set by openState, not the constructor argument.
         */
        @Override
        public InputStream prepareStream() throws IOException {
            return _stream;
        }

        @Override
        public void openState() {
            // Publishes the stream and wakes blocked readers; the local reference is dropped so
            // only _stream owns it.
            wakeUpWithStream(_streamToSet);
            _streamToSet = null;
        }

        /**
         * Closes and forgets the stream when leaving this state, for example on a read failure or
         * close.
         */
        @Override
        public void closeState() {
            try {
                _stream.close();
            } catch (IOException e) {
                Log.e("BackedStream", "Failed to close stream: " + Log.getStackTraceString(e));
            }
            _stream = null;
        }
    }

    /**
     * Terminal failure: every later read rethrows the same exception without retrying.
     */
    private final class StateError implements State {
        private IOException _error;

        public StateError(IOException error) {
            _error = error;
        }

        @Override
        public InputStream prepareStream() throws IOException {
            throw _error;
        }

        @Override
        public void openState() {
            // Sets the shared _error, which then stays set, so later blockUntilStream calls
            // without a stream throw it.
            wakeUpWithError(_error);
        }

        @Override
        public void closeState() {
            _error = null;
        }
    }

    /**
     * Asks the recovery strategy on the handler thread what to do about the failure; readers stay
     * blocked meanwhile.
     */
    private final class StateRecovering implements State {
        private IOException _error;
        private Cancellable _request;
        private boolean _closed;

        public StateRecovering(IOException error) {
            _error = error;
        }

        @Override
        public InputStream prepareStream() throws IOException {
            return blockUntilStream();
        }

        @Override
        public void openState() {
            synchronized (_stateChange) {
                // Checks _closed both before posting and inside the posted runnable, because the
                // state can be left in between.
                if (!_closed) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (_stateChange) {
                                if (!_closed) {
                                    _request = _recoveryStrategy.decideRecoveryWay(_error, createRecoveryWay());
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void closeState() {
            synchronized (_stateChange) {
                _closed = true;
                if (_request != null) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (_stateChange) {
                                if (_request != null) {
                                    _request.cancel();
                                    _request = null;
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Callbacks are ignored once this state has been left, so a late decision cannot override
         * a newer state.
         */
        private RecoveryWay createRecoveryWay() {
            return new RecoveryWay() {
                @Override
                public void retry() {
                    synchronized (_stateChange) {
                        if (!_closed) {
                            // Retry requests a new stream at the current _streamOffset.
                            switchState(new StateWaitingForStream());
                        }
                    }
                }

                @Override
                public void fail() {
                    synchronized (_stateChange) {
                        if (!_closed) {
                            switchState(new StateError(_error));
                        }
                    }
                }
            };
        }
    }

    /**
     * Terminal state: reads throw, and blocked readers are woken with an error.
     */
    private final class StateClosed implements State {
        @Override
        public InputStream prepareStream() throws IOException {
            throw createError();
        }

        @Override
        public void openState() {
            wakeUpWithError(createError());
            // Factory and strategy are closed on the handler thread, after pending cancels posted
            // by earlier states.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _streamFactory.close();
                    _recoveryStrategy.close();
                }
            });
        }

        @Override
        public void closeState() {
        }

        private IOException createError() {
            return new IOException("Stream is closed");
        }
    }

    private interface State {
        public void closeState();

        public void openState();

        public InputStream prepareStream() throws IOException;
    }
}
