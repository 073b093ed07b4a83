package com.valmelix.transformer.wrapper;

import java.io.IOException;
import java.nio.channels.FileLock;

/**
 * The lock an {@link FPFileChannel} hands out. It holds the whole-file lock taken on the host
 * channel and reports the range and channel the caller asked for, as a FileLock would.
 */
public final class WrapperFileLock implements AutoCloseable {
    private final FPFileChannel channel;
    private final long position;
    private final long size;
    private final FileLock inner;

    private WrapperFileLock(FPFileChannel channel, long position, long size, FileLock inner) {
        this.channel = channel;
        this.position = position;
        this.size = size;
        this.inner = inner;
    }

    /** Returns null when no lock was had (a tryLock that failed). */
    static WrapperFileLock create(FPFileChannel channel, long position, long size, FileLock inner) {
        return inner == null ? null : new WrapperFileLock(channel, position, size, inner);
    }

    public FPFileChannel channel() {
        return channel;
    }

    public long position() {
        return position;
    }

    public long size() {
        return size;
    }

    public boolean isShared() {
        return inner.isShared();
    }

    public boolean isValid() {
        return inner.isValid() && channel.isOpen();
    }

    public void release() throws IOException {
        inner.release();
    }

    @Override
    public void close() throws IOException {
        release();
    }
}
