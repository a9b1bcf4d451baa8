/*
 * Keeps the kit list in a volatile field and, on the first init that finds the list empty, wraps
 * the default uncaught-exception handler. At crash time the wrapper reads the current kits, logs
 * the throwable to each Crashlytics kit, writes the thread name and stack trace to a timestamped
 * file, and then calls the handler that was installed before.
 */
package app.messenger;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Starts crash reporting with the given kits: an uncaught exception is handed to each
 * Crashlytics kit, written to files/crash_reports/ and then passed on to the handler that was
 * installed before, so the process still ends as it would have.
 */
public final class CrashReporter {
    private static final Logger logger = new Logger();
    private static volatile List<Object> kits = Collections.emptyList();

    private CrashReporter() {
    }

    public static synchronized void init(Context context, Object... kitList) {
        // Later calls only replace the list; the installed handler reads kits at crash time, so it
        // sees the newest list.
        boolean first = kits.isEmpty();
        kits = Collections.unmodifiableList(Arrays.asList(kitList));
        if (!first) {
            return;
        }
        final File reportDir = new File(context.getApplicationContext().getFilesDir(), "crash_reports");
        // Captured once; when there was no earlier handler, the wrapper only reports and returns.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                report(reportDir, thread, throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        logger.log("CrashReporter", "Initialized with " + kitList.length + " kit(s)");
    }

    public static boolean isInitialized() {
        return !kits.isEmpty();
    }

    public static Logger getLogger() {
        return logger;
    }

    private static void report(File reportDir, Thread thread, Throwable throwable) {
        for (Object kit : kits) {
            // Kits of any other type are ignored.
            if (kit instanceof Crashlytics) {
                ((Crashlytics) kit).logException(throwable);
            }
        }
        try {
            reportDir.mkdirs();
            // One file per crash, named by the current time in milliseconds.
            File file = new File(reportDir, "crash_" + System.currentTimeMillis() + ".txt");
            PrintWriter writer = new PrintWriter(new FileWriter(file));
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            // A failed write is only logged, and the previous handler is still called afterwards.
            Log.e("CrashReporter", "Could not write the crash report", e);
        }
    }

    /** The reporter's own log, on the Android log. */
    public static class Logger {
        public void log(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
