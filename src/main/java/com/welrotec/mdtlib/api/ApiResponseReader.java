package com.welrotec.mdtlib.api;

import android.util.Log;

import com.welrotec.mdtlib.concurrency.CTHandler;
import com.welrotec.mdtlib.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reads a whole response stream as text on a worker thread and delivers exactly one result,
 * the text or the error, on the CTHandler thread. Create and cancel it on the CTHandler thread.
 */
public class ApiResponseReader {
    /**
     * Shared by all readers; each read blocks one thread until its stream ends.
     */
    private static ExecutorService executor;
    private final InputStream _stream;
    private final ResultProcessor _processor;
    /**
     * Set once the result is delivered or the reader is cancelled; touched on the CTHandler thread.
     */
    private boolean _finished;

    /**
     * Starts reading at once. The stream is closed when reading ends.
     */
    public ApiResponseReader(InputStream stream, ResultProcessor processor) {
        _stream = stream;
        _processor = processor;
        // The result is posted to the CTHandler thread, which is busy running this constructor, so
        // it can't arrive before the caller holds the reader and could cancel it.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                read();
            }
        });
    }

    private static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            // Cached pool: one thread per read in progress; idle threads are reused and end after
            // a minute.
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "API response reader thread");
                    // Daemon threads don't keep the process alive while a read is blocked.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    /**
     * Stops the reader: no result is delivered after this call, and the stream is closed so the
     * pending read ends. Does nothing once the result has been delivered.
     */
    public void cancel() {
        if (!_finished) {
            // Set before closing: the pending read then fails, and deliver finds _finished set and
            // drops that error.
            _finished = true;
            try {
                _stream.close();
            } catch (IOException e) {
                Log.w("ApiResponseReader", "Failed to close stream: " + e);
            }
        }
    }

    /**
     * Runs on a worker thread.
     */
    private void read() {
        String data;
        try {
            data = StreamUtils.readAll(_stream);
        } catch (IOException e) {
            Log.w("ApiResponseReader", "Failed to read response: " + e);
            // null tells deliver to report an error instead of a text.
            data = null;
        }
        final String result = data;
        // Posted so that _finished and the processor are only touched on the CTHandler thread.
        CTHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(result);
            }
        });
    }

    private void deliver(String data) {
        // Cancelled, or the result has already been delivered.
        if (_finished) {
            return;
        }
        _finished = true;
        if (data != null) {
            _processor.onString(data);
        } else {
            _processor.onError();
        }
    }

    /**
     * Receives the result of the reading.
     */
    public interface ResultProcessor {
        /**
         * The whole response, as UTF-8 text.
         */
        void onString(String data);

        /**
         * The stream failed before its end.
         */
        void onError();
    }
}
