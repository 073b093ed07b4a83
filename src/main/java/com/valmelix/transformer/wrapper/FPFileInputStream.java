package com.valmelix.transformer.wrapper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 *  An input stream that is connected to an existing {@link FPFile}
 *  or {@link EncryptedRandomAccessFile}.
 */
public class FPFileInputStream extends InputStream {

    /** A plain {@link FileInputStream} on the host file. */
    public static class FileStream extends FileInputStream {
        public FileStream(FPFile file) throws FileNotFoundException {
            // getFile() returns null for OUTSIDE and FAKE_EMPTY files.
            super(file.getFile());
        }

        public FileStream(String fileName) throws FileNotFoundException {
            super(fileName);
        }

        public FileStream(FileDescriptor fdObj) {
            super(fdObj);
        }
    }

    /**
     * Wrapper for the file being read.
     */
    private FPFileDescriptor fpfd;

    /** {@link FPFileInputStream} relies on proxying to an {@link EncryptedRandomAccessFile}. */
    private EncryptedRandomAccessFile raf;

    /** A stream that is read directly instead of {@link #raf}, if set. */
    private InputStream fpis;

    private boolean isOpen;

    FPFileInputStream(EncryptedRandomAccessFile eraf, InputStream is) {
        // Exactly one source may be given: both throws, and neither leaves the stream unopened
        // with no source.
        if (eraf == null && is == null) return;
        if (eraf != null && is != null) throw new RuntimeException();
        init(eraf, is);
    }

    /** @param name The filename of the underlying file that is read from this stream. */
    public FPFileInputStream(String name) throws FileNotFoundException {
        this(new EncryptedRandomAccessFile(name, "r"), null);
    }

    /** @param file The file that is used to create to the {@link EncryptedRandomAccessFile}
     *      with read access.
     */
    public FPFileInputStream(FPFile file) throws FileNotFoundException {
        this(new EncryptedRandomAccessFile(file, "r"), null);
    }

    /** @param fpfd The {@link com.valmelix.transformer.wrapper.FPFileDescriptor} of an existing file. */
    public FPFileInputStream(FPFileDescriptor fpfd) {
        try {
            // A plain stream from the descriptor is preferred; the wrapper is used only if that
            // throws.
            init(null, fpfd.openInputStream(false));
        } catch (IOException ignore) {
            // A wrapper that can't be opened leaves the stream unopened, with no source.
            EncryptedRandomAccessFile eraf = fpfd.getFile(true);
            if (eraf != null) init(eraf, null);
        }
        // The caller's descriptor replaces whatever init took from the wrapper.
        this.fpfd = fpfd;
    }

    public FPFileInputStream(FileDescriptor fdObj) {
        this(fdObj, false);
    }

    /** @param fdObj The {@link java.io.FileDescriptor} of an existing file.
     *  @param never Suppress encryption for this file.
     */
    public FPFileInputStream(FileDescriptor fdObj, boolean never){
        try {
            this.raf = new EncryptedRandomAccessFile(fdObj, true, never);
        } catch (IOException e) {
            // Wrapped as unchecked because this constructor declares no IOException.
            throw new RuntimeException(e);
        }
        this.fpfd = raf.getFD();
        isOpen = true;
    }


    private void init(EncryptedRandomAccessFile eraf, InputStream is) {
        this.raf = eraf;
        this.fpis = is;

        // The descriptor is only taken from the wrapper; a plain stream leaves it unset.
        if(eraf != null) {
            fpfd = raf.getFD();
        }
        isOpen = true;
    }

    /** An unopened stream has no source; reading it fails as on a closed stream. */
    private void openCheck() throws IOException {
        if (fpis == null && raf == null) throw new IOException("Stream Closed");
    }

    @Override
    public int read() throws IOException {
        openCheck();
        return fpis != null ? fpis.read() : raf.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        openCheck();
        if (fpis != null) return fpis.read(buffer);
        // A zero-length read returns 0 without touching the wrapper.
        if (buffer.length == 0) return 0;
        return raf.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        openCheck();
        if (fpis != null) return fpis.read(buffer, offset, count);

        if (buffer == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || count < 0 || offset + count > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        // Zero-length reads return 0 after the checks, as InputStream requires.
        if (count == 0) {
            return 0;
        }

        return raf.read(buffer, offset, count);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        openCheck();
        if (fpis != null) return fpis.skip(byteCount);

        if(byteCount == 0)
            return 0;

        // Negative counts are rejected, never treated as a backward skip.
        if(byteCount < 0)
            throw new IOException("Can't skip() a negative number of bytes");

        return raf.skipBytes(byteCount);
    }

    @Override
    public int available() throws IOException {
        openCheck();
        return fpis != null ? fpis.available() : raf.available();
    }

    @Override
    public void close() throws IOException {
        // A plain stream is closed on every call; the wrapper only once, guarded by isOpen.
        if (fpis != null) {
            fpis.close();
        } else if (isOpen) {
            raf.close();
            isOpen = false;
        }
    }

    /**
     * Returns the associated file descriptor
     *
     * @return the associated file descriptor
     */
    public final FPFileDescriptor getFD() {
        return fpfd;
    }

    public FPFileChannel getChannel() {
        // A plain stream has no channel, so this is refused rather than falling back to the
        // wrapper.
        if (fpis != null) throw new UnsupportedOperationException();
        return raf.getChannel();
    }

    @Override
    protected void finalize() throws IOException {
        // Closes the stream if it is still open when it is collected.
        close();
    }
}
