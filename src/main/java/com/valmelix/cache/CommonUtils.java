package com.valmelix.cache;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

/** Small helpers for closing and sleeping without checked exceptions. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** Closes c if it is not null, ignoring any failure. */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
            // closing is best effort
        }
    }

    /** Sleeps for the given time; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleepQuietly(long amount, TimeUnit unit) {
        try {
            unit.sleep(amount);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
