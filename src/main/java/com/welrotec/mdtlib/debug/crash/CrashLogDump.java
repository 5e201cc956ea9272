package com.welrotec.mdtlib.debug.crash;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a report of every uncaught exception to a file, then passes the exception on to the
 * handler that was installed before (which normally ends the process). Needs no Context, so it
 * can be created in a static initializer.
 */
public class CrashLogDump {
    private final SaveToSDCard _saver;
    private final Thread.UncaughtExceptionHandler _previousHandler;

    /**
     * Installs the handler at once, for all threads.
     *
     * @param saver where the reports go.
     */
    public CrashLogDump(SaveToSDCard saver) {
        _saver = saver;
        // Kept so the handling installed before, normally ending the process, still runs after the
        // report.
        _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                onUncaughtException(thread, error);
            }
        });
    }

    private void onUncaughtException(Thread thread, Throwable error) {
        Date now = new Date();
        // A failure to write the report must not hide the crash itself, so it is only logged.
        try {
            File file = _saver.save(fileName(now), report(thread, error, now));
            Log.e("CrashLogDump", "Crash report written to " + file);
        } catch (Throwable e) {
            Log.e("CrashLogDump", "Failed to write crash report: " + e);
        }
        // Called last, as the previous handler usually ends the process and nothing after it would
        // run.
        if (_previousHandler != null) {
            _previousHandler.uncaughtException(thread, error);
        } else {
            // What the JVM prints when no handler is installed.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            error.printStackTrace();
        }
    }

    private static String fileName(Date time) {
        // Milliseconds in the name keep two crashes within one second from overwriting one file;
        // Locale.US keeps the digits ASCII whatever the device language.
        return "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(time) + ".txt";
    }

    private static String report(Thread thread, Throwable error, Date time) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        // Z adds the zone offset, so reports from different time zones can be compared.
        writer.println("Time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(time));
        writer.println("Thread: " + thread.getName());
        writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        writer.println();
        error.printStackTrace(writer);
        writer.flush();
        return text.toString();
    }
}
