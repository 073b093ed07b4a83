/*
 * Provides a RandomAccessFile-style object with two modes, chosen once in the constructor. In
 * plain mode the core read, write, seek and length calls go to the FPRandomAccessFile superclass.
 * In encrypted mode they are served from fixed-size pages obtained through a
 * ChannelRegistry.CachedChannel, with filePointer as the only position state. readInternal and
 * writeInternal copy between caller buffers and the current page, and prepareCurBlock swaps pages
 * when the pointer crosses a boundary. A fake-empty file reads as empty and rejects writes, and
 * close tears everything down only when the reference count reaches zero.
 */
package com.valmelix.transformer.wrapper;

import com.valmelix.locksmith.JNIUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

public class EncryptedRandomAccessFile extends FPRandomAccessFile {

    /**
     * Wraps an already open descriptor: a read-only one goes into a FileInputStream and any other
     * into a FileOutputStream, and close later closes whichever stream was kept. Encryption
     * applies only when noEncrypt is false and either JNIUtils.USE_VFS is off or TransformerLibs
     * reports transformation disabled.
     */
    public EncryptedRandomAccessFile(FileDescriptor fd, boolean readOnly, boolean noEncrypt) throws IOException {
        encrypted = !noEncrypt && (!JNIUtils.USE_VFS || TransformerLibs.isTransformDisabled());

        FileChannel channel;
        if (readOnly) {
            fis = new FileInputStream(fd);
            channel = fis.getChannel();
        } else {
            fos = new FileOutputStream(fd);
            channel = fos.getChannel();
        }

        if (!encrypted) {
            // This class does not define init(FileChannel, FileDescriptor), so the inherited
            // overload sets up the plain path.
            init(channel, fd);
        } else {
            // The descriptor has no path, so a generated name serves as the registry key;
            // noEncrypt is necessarily false here because encrypted is true.
            mChannelInfo = ChannelRegistry.obtainChannel(this, generateUniqueName(), channel, fd, noEncrypt);
        }

        // A read-only descriptor gives a read-only channel.
        initCommon(readOnly ? "r" : null);
    }

    public EncryptedRandomAccessFile(String file, String mode) throws FileNotFoundException {
        // Converts the path to an FPFile, so all path-based opens go through the constructor
        // below.
        this(new FPFile(file), mode);
    }

    /**
     * Opens by path; encryption needs both FPFile.encrypted() and an extension that
     * ignoreEncryption does not exempt.
     */
    public EncryptedRandomAccessFile(FPFile file, String mode) throws FileNotFoundException {
        encrypted = file.encrypted() && !ignoreEncryption(file);

        // A fake-empty file never opens anything: the mode is forced to "r" and only the common
        // wrappers are built, so no channel or registry entry exists for it.
        if (file.isFakeEmpty()) {
            forceEmpty = true;
            mode = "r";
            initCommon(mode);
            return;
        }

        if (!encrypted) {
            // Calls super.init explicitly because the override below is the encrypted open.
            super.init(file, mode);
        } else {
            // An encrypted open needs a concrete File; without one it fails before the registry is
            // touched.
            if (file.getFile() == null) {
                throw new FileNotFoundException("File not found: " + file);
            }
            init(file, mode);
        }
        initCommon(mode);
    }

    /**
     * Upper-cased extensions, without the dot, whose files are opened unencrypted.
     */
    private static final Set<String> FILE_EXT_TO_IGNORE = new HashSet<String>();

    private static boolean ignoreEncryption(FPFile file) {
        return ignoreEncryption(file.getName());
    }

    /**
     * With VFS on and transformation enabled, every name is exempt and encryption is off.
     * Otherwise the text after the last dot decides: "photo.jpg" is looked up as "JPG", while a
     * name with no dot gives lastIndexOf -1, so the whole name is upper-cased and looked up.
     */
    private static boolean ignoreEncryption(String name) {
        if (!JNIUtils.USE_VFS || TransformerLibs.isTransformDisabled()) {
            //Skip encryption for files whose extension is listed
            return FILE_EXT_TO_IGNORE.contains(name.substring(name.lastIndexOf(".") + 1).toUpperCase());
        }
        return true;
    }

    private static int fileNameCount = 0;

    /**
     * Produces names such as temp<millis>_<n>; the counter makes two names created in the same
     * millisecond differ.
     */
    private static String generateUniqueName() {
        return "temp" + System.currentTimeMillis() + "_" + fileNameCount++;
    }

    private boolean open;

    private FileInputStream fis;
    private FileOutputStream fos;
    /**
     * Reference count: initCommon raises it from 0 to 1, incrementRefCount adds sharers, and close
     * lowers it, tearing down only at zero.
     */
    private int mCount;
    private boolean encrypted;
    /**
     * Set only for fake-empty files; reads then report end of file, length reports 0, and writes
     * throw IOException.
     */
    private boolean forceEmpty;
    private FPFileDescriptor fd;
    private FPFileChannel fpchannel;
    private DataInputStream dis;
    private DataOutputStream dos;

    /**
     * Used only in encrypted or fake-empty mode; plain mode keeps its position in the superclass.
     */
    private long filePointer; // current byte offset

    /**
     * Page currently held, null until the first prepareCurBlock; its data length is the page size
     * and index is filePointer divided by that size.
     */
    private ChannelRegistry.CachedPage mFileData;
    /**
     * Registry entry for the encrypted data; the constructors leave it null for plain and
     * fake-empty files, so methods check encrypted and forceEmpty before touching it.
     */
    private ChannelRegistry.CachedChannel mChannelInfo;

    @Override
    public void init(FPFile file, String mode) throws FileNotFoundException {
        try {
            if (JNIUtils.USE_VFS) {
                throw new RuntimeException("Old unsupported code path invoked!");
            } else {
                mChannelInfo = ChannelRegistry.openChannel(this, file.getExternalPathThrowIfOutside(), mode, false);
            }
            file.setExists(true);


        } catch (FileNotFoundException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (EncryptedFile.IntegrityException e) {
            file.setExists(false);
            throw new FileNotFoundException(e.getMessage());
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Must run last in every constructor: it marks the file open and builds the descriptor,
     * channel and data streams. The anonymous streams call back into this object's read and write,
     * so typed reads and writes use the same plain-or-encrypted dispatch and share filePointer.
     * The mode is null for a writable descriptor.
     */
    private void initCommon(String mode) {
        mCount++;
        open = true;

        fd = new FPFileDescriptor(this);
        fpchannel = new FPFileChannel(this, mode);
        dis = new DataInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                return EncryptedRandomAccessFile.this.read();
            }

            @Override
            public int read(byte[] b) throws IOException {
                // Routes through the three-argument read of this stream, which calls the outer
                // read.
                return read(b, 0, b.length);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return EncryptedRandomAccessFile.this.read(b, off, len);
            }

        });
        dos = new DataOutputStream(new OutputStream() {
            @Override
            public void write(int oneByte) throws IOException {
                EncryptedRandomAccessFile.this.write(oneByte);
            }

            @Override
            public void write(byte[] buffer) throws IOException {
                write(buffer, 0, buffer.length);
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                EncryptedRandomAccessFile.this.write(buffer, offset, count);
            }
        });
    }

    /**
     * Hands the held page back to the registry and flushes the channel without syncing to storage.
     * It does nothing for fake-empty, closed or plain files.
     */
    public void almostFlush() throws IOException {
        if (forceEmpty) {
            return;
        }
        if (!open) {
            return;
        }
        if (!encrypted) {
            return;
        }
        // The page is released before flush, so a possibly dirty page is returned to the registry
        // before the channel flushes.
        mChannelInfo.releasePage(this, mFileData);
        mChannelInfo.flush(this);
    }

    @Override
    public void flush(boolean metadata) throws IOException {
        if (forceEmpty) {
            return;
        }
        if (!open) {
            return;
        }
        if (!encrypted) {
            super.flush(metadata);
            return;
        }

        almostFlush();
        mChannelInfo.sync(metadata);
    }

    private int inBlockPos() {
        // Offset inside the current page, valid only once mFileData is loaded. With 4096-byte
        // pages and filePointer 10000, this gives 10000 % 4096 = 1808.
        return (int) (filePointer % mFileData.data.length);
    }

    public final FPFileDescriptor getFD() {
        return fd;
    }

    @Override
    public final FileDescriptor getOrigFD() {
        if (forceEmpty) {
            return null;
        }
        if (!encrypted) {
            return super.getOrigFD();
        } else {
            if (mChannelInfo.isUsable()) {
                return mChannelInfo.getDescriptor();
            } else {
                return null;
            }
        }
    }

    public final FPFileChannel getChannel() {
        return fpchannel;
    }

    boolean isOpen() {
        return open;
    }

    void openCheck() throws IOException {
        // Throws an IOException with no message once close has dropped the count to zero.
        if (!open) {
            throw new IOException();
        }
    }

    // ensure mFileData is loaded
    private void prepareCurBlock() throws IOException {
        // On the first call it fetches the page for filePointer. After that it swaps only when the
        // page index changes: with 4096-byte pages, moving from 4095 to 4096 gives index 1 instead
        // of 0, so page 0 is released and page 1 fetched.
        if (mFileData == null) {
            mFileData = mChannelInfo.getPage(this, filePointer);
        } else {
            // Just make sure that the page index has not changed
            long newPageIndex = filePointer / mFileData.data.length;
            if (mFileData.index != newPageIndex) {
                mChannelInfo.releasePage(this, mFileData);
                mFileData = mChannelInfo.getPage(this, filePointer);
            }
        }
    }

    @Override
    FileChannel getInternalChannel() {
        if (!encrypted) {
            return super.getInternalChannel();
        }
        return mChannelInfo.getChannel();
    }

    @Override
    FileLock lock(boolean tryLock, long offset, long size, boolean shared) throws IOException {
        if (!encrypted) {
            return super.lock(tryLock, offset, size, shared);
        }
        return mChannelInfo.acquireLock(tryLock, shared);
    }

    public void changeInternalName(String name) throws IOException {
        // Only encrypted files have a registry entry to rename; for plain files this does nothing.
        if (encrypted) {
            mChannelInfo.rename(name);
        }
    }

    /**
     * Clamps the request to the data left before the copy. With length 100, pointer 90 and a
     * request of 20, only 10 bytes are read; at or past the end the count is zero or negative, so
     * the loop is skipped and 0 is returned. Copies are made one page at a time: with 4096-byte
     * pages, pointer 4090 and 10 bytes, it copies 6 bytes, then loads the next page and copies 4.
     */
    private int readInternal(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (filePointer + byteCount > mChannelInfo.getLength()) {
            byteCount = (int) (mChannelInfo.getLength() - filePointer);
        }

        int bytesRead = 0;
        while (byteCount > 0) {
            prepareCurBlock();
            int canRead = mFileData.data.length - inBlockPos();
            if (byteCount <= canRead) {
                canRead = byteCount;
            }
            System.arraycopy(mFileData.data, inBlockPos(), buffer, byteOffset, canRead);
            byteCount -= canRead;
            byteOffset += canRead;
            bytesRead += canRead;
            filePointer += canRead;
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        // Plain files go to the superclass; fake-empty files reach the check below and report end
        // of file.
        if (!encrypted && !forceEmpty) {
            return super.read();
        }

        openCheck();
        if (forceEmpty) {
            return -1;
        }

        byte[] buf = new byte[1];
        int bytesRead = readInternal(buf, 0, 1);
        // A zero-byte read means end of data; the mask keeps returned bytes in 0..255, so -1 is
        // never confused with byte 0xFF.
        if (bytesRead == 0) {
            return -1;
        }
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!encrypted && !forceEmpty) {
            return super.read(buffer, byteOffset, byteCount);
        }

        if (buffer == null) {
            throw new NullPointerException();
        }

        // Bounds are checked, and a zero-length request returns 0, before the open check, so these
        // cases behave the same on a closed file.
        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (byteCount == 0) {
            return 0;
        }

        openCheck();
        if (forceEmpty) {
            return -1;
        }

        int bytesRead = readInternal(buffer, byteOffset, byteCount);
        // A zero-byte read is reported as -1 only after a positive request, keeping 0 for the
        // zero-length case above.
        return bytesRead == 0 ? -1 : bytesRead;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int available() throws IOException {
        if (!encrypted && !forceEmpty) {
            return super.available();
        }

        openCheck();
        if (forceEmpty) {
            return 0;
        }

        // Bytes left to the end, capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, mChannelInfo.getLength() - filePointer);
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (!encrypted && !forceEmpty) {
            super.write(oneByte);
            return;
        }

        openCheck();
        if (forceEmpty) {
            // Fake-empty files accept no writes; only the low 8 bits of oneByte are stored.
            throw new IOException("File is (fake) read only.");
        }
        byte[] buf = new byte[1];
        buf[0] = (byte) oneByte;
        writeInternal(buf, 0, 1);
    }

    /**
     * The do-while copies at least once, so callers pass a positive count: write(int) passes 1,
     * and write(byte[], int, int) returns early on 0. Each pass fills what fits in the current
     * page, marks it dirty and advances the pointer.
     */
    private void writeInternal(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        do {
            prepareCurBlock();
            int canWrite = mFileData.data.length - inBlockPos();
            if (byteCount <= canWrite) {
                canWrite = byteCount;
            }
            System.arraycopy(buffer, byteOffset, mFileData.data, inBlockPos(), canWrite);

            mFileData.dirty = true;
            byteCount -= canWrite;
            byteOffset += canWrite;
            filePointer += canWrite;

            // Writing past the known end grows the file: with length 100, pointer 98 and 5 bytes
            // written, the pointer reaches 103 and the registry length is set to 103.
            if (filePointer > mChannelInfo.getLength()) {
                mChannelInfo.truncate(this, filePointer);
            }
        } while (byteCount > 0);
    }

    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!encrypted && !forceEmpty) {
            super.write(buffer, byteOffset, byteCount);
            return;
        }

        if (buffer == null) {
            throw new NullPointerException();
        }
        // Bounds and zero-length checks come before the open check, in the same order as read.
        if (byteOffset < 0 || byteCount < 0 || byteOffset + byteCount > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        if (byteCount == 0) {
            return;
        }

        openCheck();
        if (forceEmpty) {
            throw new IOException("File is (fake) read only.");
        }

        writeInternal(buffer, byteOffset, byteCount);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public long getFilePointer() throws IOException {
        if (!encrypted && !forceEmpty) {
            return super.getFilePointer();
        }

        openCheck();

        return filePointer;
    }

    @Override
    public void seek(long offset) throws IOException {
        if (!encrypted && !forceEmpty) {
            super.seek(offset);
            return;
        }

        openCheck();
        if (forceEmpty) {
            return;
        }

        if (offset < 0 || offset > Integer.MAX_VALUE) {
            throw new IOException("offset : "+offset);
        }

        filePointer = offset;
    }

    @Override
    public long length() throws IOException {
        if (!encrypted && !forceEmpty) {
            return super.length();
        }

        openCheck();
        if (forceEmpty) {
            return 0;
        }

        return mChannelInfo.getLength();
    }

    @Override
    public void setLength(long newLength) throws IOException {
        if (!encrypted && !forceEmpty) {
            super.setLength(newLength);
            return;
        }

        openCheck();

        if (newLength > Integer.MAX_VALUE) {
            throw new IOException();
        }
        if (newLength < 0) {
            throw new IllegalArgumentException();
        }
        if (forceEmpty) {
            throw new IOException("File is (fake) read only.");
        }

        mChannelInfo.truncate(this, newLength);
        // Pulls the pointer back inside a shortened file: with pointer 500 and a new length of
        // 200, the pointer becomes 200.
        if (filePointer > mChannelInfo.getLength()) {
            filePointer = mChannelInfo.getLength();
        }
    }

    /**
     * Each call needs a matching close before the file is actually torn down.
     */
    void incrementRefCount() {
        mCount++;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (!open) {
                return;
            }

            mCount--;

            if (encrypted) {
                almostFlush(); // release lock for this particular channel from flush;
                if (mCount == 0) {
                    open = false;

                    fd.close();
                    // A fake-empty file never obtained a registry entry, so there is nothing to
                    // close or clear.
                    if (!forceEmpty) {
                        mChannelInfo.close(this);
                        fpchannel = null;
                        mChannelInfo = null;
                        dis = null;
                        dos = null;
                        fd = null;
                    }

                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }
                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }
                }

            } else {
                if (mCount == 0) {
                    open = false;

                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }

                    if (fos != null) {
                        fos.close();
                        fos = null;
                    }

                    // The superclass was never initialised for a fake-empty file, so its close is
                    // skipped.
                    if (!forceEmpty) {
                        super.close();
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws IOException {
        // Performs a single close, so a file with extra references from incrementRefCount stays
        // open after collection.
        close();
    }

    @Override
    public void readFully(byte[] buffer, int offset, int len) throws IOException {
        // A short read is followed by another; only the end of the file is EOFException.
        int n = 0;
        while (n < len) {
            int count = read(buffer, offset + n, len - n);
            // read returns -1 only at the end of data; a zero-length request never enters the
            // loop.
            if (count < 0) throw new EOFException();
            n += count;
        }
    }

    @Override
    public void readFully(byte[] buffer) throws IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public int skipBytes(int count) throws IOException {
        if (!encrypted) {
            return super.skipBytes(count);
        }

        openCheck();

        // Widens to the long overload and narrows the result back.
        return (int) skipBytes((long) count);
    }

    @Override
    public long skipBytes(long count) throws IOException {
        if (!encrypted) {
            return super.skipBytes(count);
        }

        openCheck();

        if (count <= 0) {
            return 0;
        }
        if (forceEmpty) {
            return 0;
        }

        long oldPos = filePointer;
        filePointer += count;
        if (filePointer > mChannelInfo.getLength()) {
            filePointer = mChannelInfo.getLength();
        }

        return (int) (filePointer - oldPos);
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Typed reads go through dis and therefore through this.read, which advances filePointer
        // in encrypted mode; DataInputStream throws EOFException if the data ends partway through
        // a value.
        return dis.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dis.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dis.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return dis.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return dis.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return dis.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return dis.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return dis.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return dis.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return dis.readDouble();
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        boolean seenCR = false;
        while (true) {
            int c = dis.read();
            if (c == -1) {
                // handle EOF before CR
                if (line.length() == 0 && !seenCR) {
                    return null;
                } else {
                    return line.toString();
                }
            } else if (c == '\n') {
                return line.toString();
            } else if (c != '\r') {
                // case:
                // 1. char stream is "...(0d)(20)"
                // 2. We have seen a CR in last location
                if (seenCR) {
                    // give last CR back
                    this.seek(this.getFilePointer() - 1);
                    return line.toString();
                }
                line.append((char) c);
            } else if (seenCR) {
                // case:
                // 1. char stream is "...(0d)(0d)"
                // 2. We have seen CR once before
                // give the last CR back
                this.seek(this.getFilePointer() - 1);
                return line.toString();
            } else {
                // set the flag if we read CR and not seen CR
                seenCR = true;
            }
        }
    }

    @Override
    public String readUTF() throws IOException {
        return dis.readUTF();
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        // Typed writes go through dos and therefore through this.write, so fake-empty files reject
        // them and encrypted files write through pages.
        dos.writeBoolean(value);
    }

    @Override
    public void writeByte(int value) throws IOException {
        dos.writeByte(value);
    }

    @Override
    public void writeShort(int value) throws IOException {
        dos.writeShort(value);
    }

    @Override
    public void writeChar(int value) throws IOException {
        dos.writeChar(value);
    }

    @Override
    public void writeInt(int value) throws IOException {
        dos.writeInt(value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        dos.writeLong(value);
    }

    @Override
    public void writeFloat(float value) throws IOException {
        dos.writeFloat(value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        dos.writeDouble(value);
    }

    @Override
    public void writeBytes(String value) throws IOException {
        dos.writeBytes(value);
    }

    @Override
    public void writeChars(String value) throws IOException {
        dos.writeChars(value);
    }

    @Override
    public void writeUTF(String value) throws IOException {
        dos.writeUTF(value);
    }

    /**
     * Plain RandomAccessFile over FPFile.getFile(), with no pages, encryption or reference
     * counting.
     */
    public static class VirtualRandomAccessFile extends RandomAccessFile {
        public VirtualRandomAccessFile(FPFile file, String mode) throws FileNotFoundException {
            super(file.getFile(), mode);
        }

        public VirtualRandomAccessFile(String file, String mode) throws FileNotFoundException {
            this(new FPFile(file), mode);
        }
    }

}
