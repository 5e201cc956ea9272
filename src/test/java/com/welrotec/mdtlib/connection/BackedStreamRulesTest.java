/*
 * Checks that closing a BackedStream while another thread is blocked in read leaves it closed. The
 * read fails with "Stream is closed", no recovery is asked for, no second stream is requested, and
 * a repeated close does not close the factory or strategy again. The factory hands out one source
 * whose read blocks until that source is closed and then throws. The strategy would retry if it
 * were asked. Atomic counters record every factory, strategy and close call made from either
 * thread.
 */
package com.welrotec.mdtlib.connection;

import android.os.Looper;

import com.welrotec.mdtlib.functional.Cancellable;
import com.welrotec.mdtlib.functional.Receiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The state rules of the stream every server response is read through. */
@RunWith(RobolectricTestRunner.class)
public class BackedStreamRulesTest {

    @Test
    public void closeDuringAReadOnAnotherThreadLeavesTheStreamClosed() throws Exception {
        CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);
        InputStream source = new InputStream() {
            @Override
            public int read() throws IOException {
                // Tells the test thread that the read has reached the source, then blocks until
                // the source is closed. The IOException can therefore only come after the stream
                // has closed its source.
                reading.countDown();
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                throw new IOException("Source closed");
            }

            @Override
            public void close() {
                closed.countDown();
            }
        };
        AtomicInteger requests = new AtomicInteger(), decisions = new AtomicInteger(), closes = new AtomicInteger();
        BackedStream stream = new BackedStream(new BackedStream.StreamFactory() {
            @Override
            public Cancellable requestStream(long offset, Receiver<InputStream> onStream, Runnable onError) {
                requests.incrementAndGet();
                // The source is delivered synchronously; the returned Cancellable does nothing.
                onStream.receive(source);
                return () -> {};
            }

            @Override
            public void close() {
                closes.incrementAndGet();
            }
        }, new BackedStream.RecoveryStrategy() {
            @Override
            public Cancellable decideRecoveryWay(IOException error, BackedStream.RecoveryWay recoveryWay) {
                decisions.incrementAndGet();
                // Had the stream asked, this retry would request a second stream and raise
                // requests to 2.
                recoveryWay.retry();
                return () -> {};
            }

            @Override
            public void close() {
                closes.incrementAndGet();
            }
        });
        AtomicReference<IOException> readError = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                stream.read();
            } catch (IOException e) {
                readError.set(e);
            }
        });
        reader.start();
        // The stream is requested on this thread's looper; the read then waits in the source.
        while (!reading.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle();

        stream.close();
        reader.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        // The second close checks that closing again does not close the factory or strategy a
        // second time, which would push closes past 2.
        stream.close();
        shadowOf(Looper.getMainLooper()).idle();

        // The error comes from the stream itself, not the source's "Source closed".
        assertEquals("Stream is closed", readError.get().getMessage());
        assertEquals("no recovery is asked for", 0, decisions.get());
        assertEquals("no new stream is requested", 1, requests.get());
        assertEquals("factory and strategy are closed once each", 2, closes.get());
    }
}
