package com.valmelix.logger;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;

/**
 * The wrapper's log. Messages are queued and written out in order on flushLogs(), when the queue
 * is full, or at once for errors, through RemoteLogger: to logcat, and once init(true, ctx) has
 * bound LockSmith's log service, to the file descriptor it handed.
 */
public final class Logger {
    /** Suppresses output that would go to logcat (read by RemoteLogger). */
    public static boolean sNOLOG;

    private static final int MAX_PENDING = 64;
    private static final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    private static RemoteLogger remote;

    private Logger() {
    }

    public static void init(boolean remoteLogging, Context context) {
        synchronized (pending) {
            if (remoteLogging && remote == null && context != null) {
                remote = new RemoteLogger(context);
            }
        }
    }

    public static void d(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void d(String tag, String msg, Throwable tr) { log(Log.DEBUG, tag, msg, tr); }
    public static void i(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void w(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void w(String tag, String msg, Throwable tr) { log(Log.WARN, tag, msg, tr); }
    public static void e(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void e(String tag, String msg, Throwable tr) { log(Log.ERROR, tag, msg, tr); }

    public static void printStackTrace(Throwable tr) {
        log(Log.ERROR, "Logger", null, tr);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        String text = msg == null ? "" : msg;
        if (tr != null) {
            text = (text.isEmpty() ? "" : text + '\n') + Log.getStackTraceString(tr);
        }
        boolean flush;
        synchronized (pending) {
            pending.add(new Object[] {priority, tag, text});
            flush = priority >= Log.ERROR || pending.size() >= MAX_PENDING;
        }
        if (flush) {
            flushLogs();
        }
    }

    /** Writes out every queued message, oldest first. */
    public static void flushLogs() {
        synchronized (pending) {
            Object[] entry;
            while ((entry = pending.poll()) != null) {
                write((Integer) entry[0], (String) entry[1], (String) entry[2]);
            }
        }
    }

    private static void write(int priority, String tag, String msg) {
        try {
            RemoteLogger.printLog(priority, tag, msg);
        } catch (UnsatisfiedLinkError e) {
            // the native log writer is not loaded: logcat takes the message
            if (!sNOLOG) {
                Log.println(priority, tag, msg);
            }
        }
    }
}
