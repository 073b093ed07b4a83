package com.valmelix.cache;

import android.os.SystemClock;

/**
 * Holds one value that {@link #load()} produces, and loads it again once it is older than the
 * maximum age.
 */
public abstract class ExpiringCache<T> {

    private final long maxAgeMs;
    private T value;
    private long loadedAt;
    private boolean loaded;

    public ExpiringCache(long maxAgeMs) {
        this.maxAgeMs = maxAgeMs;
    }

    /** Produces the current value; may return null. */
    protected abstract T load();

    /** The cached value, loaded first when there is none yet or it has expired. */
    public synchronized T get() {
        long now = SystemClock.elapsedRealtime();
        if (!loaded || now - loadedAt >= maxAgeMs) {
            value = load();
            loadedAt = now;
            loaded = true;
        }
        return value;
    }
}
