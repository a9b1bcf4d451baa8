/*
 * Logging entry points: the short names debug, log, info, warn and error forward to the matching
 * log* level methods, and the untagged debug and log forms use the tag "Transfer". logWithCaller
 * works on its own path. Only in debug mode, it stamps each message with the time and the caller's
 * file, method and line. It then writes the message both to logcat and to a log file at the
 * external storage root, which getLogFile returns.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class Logger2 {

    public static void logWarn(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg, Throwable e) {
    }

    public static void logDebug(String tag, String msg) {
    }

    public static void logDebug(String tag, String msg, Throwable e) {
    }

    public static void logVerbose(String tag, String msg) {
    }

    // The same levels under the shorter names most callers use.
    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void log(String tag, String msg) {
        logDebug(tag, msg);
    }

    // Untagged forms used by the transfer code.
    public static void debug(String msg) {
        logDebug("Transfer", msg);
    }

    public static void log(String msg) {
        logDebug("Transfer", msg);
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        logError(tag, msg);
    }

    /**
     * Runs only when SessionUtil.isDebugMode is true. The Exception is never thrown; it is created
     * only to read the stack, where frame 0 is this method. logLevel is used only in the logcat
     * tag, for example "DEVLOG_E".
     */
    public static void logWithCaller(Context context, String logLevel, String msg) {
        if (SessionUtil.isDebugMode(context)) {
            // getDateTimeInstance formats in the default locale, so the layout of the time stamp
            // varies with device language.
            String currentTime = SimpleDateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

            Exception tr = new Exception();
            StackTraceElement[] traces = tr.getStackTrace();

            StackTraceElement elementAt1 = traces[1]; // 1 because we go to the
            // level of the caller

            String logStr = currentTime + " [" + elementAt1.getFileName() + " " + elementAt1.getMethodName() + " "
                    + elementAt1.getLineNumber() + "] " + msg;

            appendToFile(logStr, "119_log.txt");
            Log.d("DEVLOG_" + logLevel, logStr);
        }
    }

    // Return the file log
    public static File getLogFile() {
        // Uses the same file name, at the same external storage root, that logWithCaller appends
        // to.
        final File dir = Environment.getExternalStorageDirectory();
        return new File(dir, "119_log.txt");
    }

    /**
     * Opens the file in append mode on every call and ends each entry with CRLF. Any exception,
     * such as one from missing storage access, is printed and dropped rather than thrown to the
     * caller.
     */
    private static void appendToFile(String logStr, String sufix) {
        try {
            final File dir = Environment.getExternalStorageDirectory();
            final File logFile = new File(dir, sufix);
            final FileOutputStream fout = new FileOutputStream(logFile, true);
            final PrintWriter writer = new PrintWriter(fout);
            writer.write(logStr);

            writer.write("\r\n");
            writer.flush();
            writer.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
