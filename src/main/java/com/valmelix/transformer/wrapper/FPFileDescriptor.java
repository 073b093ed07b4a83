package com.valmelix.transformer.wrapper;

import com.valmelix.logger.Logger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;

/**
 * A wrapper for a file descriptor that can hold either a plain
 * {@link FileDescriptor} or an {@link EncryptedRandomAccessFile} opened for it.
 */
public final class FPFileDescriptor {
    /** What we wrap. */
    private FileDescriptor orig;

    private String name;

    private String mode;

    private EncryptedRandomAccessFile mFPRafFile;

    private boolean valid;

    /** If {@code true}, the file is opened without encryption. */
    private boolean doNotEncrypt;

    /**
     * Wraps an already open wrapper; with no plain descriptor, valid() returns the flag set here.
     */
    FPFileDescriptor(EncryptedRandomAccessFile eRaf) {
        valid = true;
        this.mFPRafFile = eRaf;
    }

    /** The number behind a platform descriptor, read as Android or a JVM keeps it. */
    public static int numberOf(FileDescriptor fd) throws IOException {
        try {
            try {
                return (Integer) FileDescriptor.class.getMethod("getInt$").invoke(fd); // Android
            } catch (NoSuchMethodException e) {
                java.lang.reflect.Field field = FileDescriptor.class.getDeclaredField("fd"); // a JVM
                field.setAccessible(true);
                return field.getInt(fd);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("Can't read the descriptor's number", e);
        }
    }

    /** Wraps a FileDescriptor. */
    FPFileDescriptor(FileDescriptor fdOrig, String name, String mode) {
        this(fdOrig, name, mode, false);
    }

    FPFileDescriptor(FileDescriptor fdOrig, String name, String mode,  boolean neverEncrypt) {
        this.orig = fdOrig;
        // Only a snapshot: valid() queries orig again as long as orig is set.
        valid = fdOrig.valid();
        this.name = name;
        this.mode = mode;
        doNotEncrypt = neverEncrypt;
    }

    /**
     * Constructs an (invalid) FileDescriptor object.
     */
    public FPFileDescriptor() {
        valid = false;
    }

    public FileDescriptor getOrig() {
        // The wrapper's descriptor takes precedence; null if neither is set.
        return mFPRafFile != null ? mFPRafFile.getOrigFD() : orig;
    }

    /**
     * Try to force all system buffers synchronously to storage. The call
     * blocks until sync completes.
     *
     * @throws SyncFailedException
     */
    public void sync() throws SyncFailedException {
        try {
            // The wrapper is flushed first so its buffered data reach the descriptor before the
            // host sync.
            if(mFPRafFile != null)
                mFPRafFile.flush(true);
            if(orig != null)
                orig.sync();
        } catch (IOException e) {
            // Only the message of the IOException is kept.
            throw new SyncFailedException(e.getMessage());
        }
    }

    /**
     * Tests if this file descriptor is a valid open handle.
     * @return true if the file descriptor represents a current handle, false otherwise.
     */
    public boolean valid() {
        return orig != null ? orig.valid() : valid;
    }

    public EncryptedRandomAccessFile getFile(boolean readOnly) {
        if (mFPRafFile != null) {
            // Every call that returns the existing wrapper increments its reference count.
            mFPRafFile.incrementRefCount();
            return mFPRafFile;
        }

        if (orig != null) {
            try {
                // With a known name the file is reopened by name, "r" for a stored "r" or no mode and
                // "rw" for any writing mode ("w", "wa", "wt", "rwt"...); otherwise from the descriptor.
                if (this.name != null) {
                    mFPRafFile = new EncryptedRandomAccessFile(name, mode==null||mode.equals("r")?"r":"rw");
                } else {
                    mFPRafFile = new EncryptedRandomAccessFile(orig, readOnly, doNotEncrypt);
                }
            } catch (IOException e) {
                // A failed open is only logged, and the result stays null.
                Logger.printStackTrace(e);
            }
        }
        return mFPRafFile;
    }

    public InputStream openInputStream(boolean initial) throws IOException {
        // An empty file behind a real FileDescriptor is read as a plain stream.
        if (orig != null) {
            try {
                FileInputStream nfd = new FileInputStream(orig);
                // An empty file is returned as this plain stream, not through the wrapper.
                if (nfd.getChannel().size() == 0) {
                    return nfd;
                }
            } catch (IOException e) {
                // If the plain check fails, reading falls through to the wrapper.
                e.printStackTrace();
            }
        }

        EncryptedRandomAccessFile eFile = getFile(true);
        // A wrapper that failed to open leaves nothing to read from.
        if (eFile == null) {
            throw new FileNotFoundException("Can't open " + (name != null ? name : "descriptor"));
        }
        if (initial) {
            // Without initial the stream continues at the shared wrapper's current position.
            eFile.seek(0);
        }
        return new FPFileInputStream(eFile, null);
    }

    void close() {
        // Drops the references without closing the wrapper or the descriptor; valid() then returns
        // false.
        valid = false;
        mFPRafFile = null;
        orig = null;
    }
}
