package com.welrotec.mdtlib.http;

import android.util.Log;

import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.connection.BackedStream;
import com.welrotec.mdtlib.connection.StreamResolver;
import com.welrotec.mdtlib.functional.Cancellable;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Resolves HTTP requests to streams of their response bodies. The connection is made on a worker
 * thread when the stream is first read; a failed connection, a non-2xx reply or a failed read
 * makes the stream fail (it is not retried) and fires errorEvent on the CTHandler thread.
 * Create it and resolve on the CTHandler thread.
 */
public class HttpStreamResolver implements StreamResolver<HttpRequestDescription> {
    /**
     * 15 s to connect and 30 s of silence during a read; a longer pause fails the read with a
     * timeout.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Shared by all resolvers: connects, and closes connections off the main thread.
     */
    private static ExecutorService executor;
    private final RunnableSubscription _errorEvent = new RunnableSubscription();

    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "HTTP stream resolver thread");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    /**
     * Fired on the CTHandler thread for each failure of a stream of this resolver, unless the
     * stream was closed before.
     */
    public Subscription<Runnable> errorEvent() {
        return _errorEvent;
    }

    /**
     * Never returns null: failures show up as read errors of the returned stream.
     */
    @Override
    public BackedStream resolveToStream(HttpRequestDescription source) {
        ResponseSource response = new ResponseSource(source);
        // One object serves as both factory and strategy, so closing it stops both from reporting.
        return new BackedStream(response, response);
    }

    /**
     * Stream factory and recovery strategy of one resolved stream; both are called on the
     * handler thread of the stream.
     */
    private final class ResponseSource implements BackedStream.StreamFactory, BackedStream.RecoveryStrategy {
        private final HttpRequestDescription _request;
        private boolean _closed;

        ResponseSource(HttpRequestDescription request) {
            _request = request;
        }

        @Override
        public Cancellable requestStream(long offset, Receiver<InputStream> onStream, Runnable onError) {
            // offset is the count of bytes already read; the new connection skips them.
            final ConnectRequest request = new ConnectRequest(this, _request, offset, onStream, onError);
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    request.connect();
                }
            });
            return request;
        }

        /**
         * A failed read is not retried: a second request would repeat the request on the server.
         */
        @Override
        public Cancellable decideRecoveryWay(IOException error, BackedStream.RecoveryWay recoveryWay) {
            Log.w("HttpStreamResolver", "Reading " + _request.url() + " failed: " + error);
            // Checked both now and when the post runs, as the stream may close in between.
            if (!_closed) {
                // Posted, so listeners don't run inside the stream's state change.
                CTHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!_closed) {
                            _errorEvent.run();
                        }
                    }
                });
            }
            // The read fails at once; the returned handle has nothing to stop.
            recoveryWay.fail();
            return new Cancellable() {
                @Override
                public void cancel() {
                }
            };
        }

        /**
         * Closes both the factory and the strategy: after it no error is reported.
         */
        @Override
        public void close() {
            // Posted runs that come after this see the flag and do nothing.
            _closed = true;
        }

        boolean isClosed() {
            return _closed;
        }
    }

    /**
     * One connection attempt. Connects on a worker thread and delivers the outcome on the CTHandler
     * thread, unless cancelled before.
     */
    private final class ConnectRequest implements Cancellable {
        private final ResponseSource _source;
        private final HttpRequestDescription _request;
        private final long _offset;
        private final Receiver<InputStream> _onStream;
        private final Runnable _onError;
        private boolean _cancelled;

        ConnectRequest(ResponseSource source, HttpRequestDescription request, long offset,
                       Receiver<InputStream> onStream, Runnable onError) {
            _source = source;
            _request = request;
            _offset = offset;
            _onStream = onStream;
            _onError = onError;
        }

        @Override
        public void cancel() {
            // Read only in the posted deliver methods, so it takes effect even after the
            // connection is made.
            _cancelled = true;
        }

        /**
         * Runs on a worker thread.
         */
        void connect() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(_request.url()).openConnection();
                connection.setRequestMethod(_request.method().name());
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Without the cache, every request reaches the server.
                connection.setUseCaches(false);
                // getResponseCode makes the connection and waits for the status line, so both
                // timeouts apply here.
                int code = connection.getResponseCode();
                // Only 2xx counts as success; a redirect HttpURLConnection does not follow, such
                // as one to another protocol, fails here as well.
                if (code < 200 || code >= 300) {
                    throw new IOException("Server replied " + code + " " + connection.getResponseMessage());
                }
                InputStream input = connection.getInputStream();
                // A stream requested again after bytes were read resumes at the same position.
                skipFully(input, _offset);
                // Wrapped so that closing the body also disconnects.
                final InputStream stream = new ConnectionStream(input, connection);
                CTHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverStream(stream);
                    }
                });
            } catch (IOException | RuntimeException e) {
                Log.w("HttpStreamResolver", "Request " + _request.url() + " failed: " + e);
                if (connection != null) {
                    // Releases the socket of the failed attempt; nothing else would close it.
                    connection.disconnect();
                }
                CTHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliverError();
                    }
                });
            }
        }

        private void deliverStream(InputStream stream) {
            // A stream nobody takes is closed here, so its connection is released.
            if (_cancelled || _source.isClosed()) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("HttpStreamResolver", "Failed to close stream: " + e);
                }
            } else {
                _onStream.receive(stream);
            }
        }

        private void deliverError() {
            if (!_cancelled && !_source.isClosed()) {
                // errorEvent fires before the stream's own error callback.
                _errorEvent.run();
                _onError.run();
            }
        }
    }

    private static void skipFully(InputStream input, long count) throws IOException {
        while (count > 0) {
            long skipped = input.skip(count);
            // A skip of 0 or less is taken as the end of the body, so the loop can't spin; offset
            // 1000 with skips of 600 and 400 ends after two rounds.
            if (skipped <= 0) {
                throw new IOException("Response ended before offset");
            }
            count -= skipped;
        }
    }

    /**
     * Response body that closes its connection when closed. Closing is done on a worker thread,
     * because closing a stream another thread is reading may block until that read ends.
     */
    private static final class ConnectionStream extends FilterInputStream {
        private final HttpURLConnection _connection;
        private boolean _closed;

        ConnectionStream(InputStream input, HttpURLConnection connection) {
            super(input);
            _connection = connection;
        }

        @Override
        public void close() {
            // Locked so two threads closing at once start only one close task.
            synchronized (this) {
                if (_closed) {
                    return;
                }
                _closed = true;
            }
            // close returns at once; stream and connection are released later on the shared pool.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.w("HttpStreamResolver", "Failed to close response: " + e);
                    }
                    // disconnect lets the socket be closed rather than kept for reuse.
                    _connection.disconnect();
                }
            });
        }
    }
}
