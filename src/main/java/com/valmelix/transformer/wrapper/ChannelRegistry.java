package com.valmelix.transformer.wrapper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The open block stores of the Java encryption path. All opens of one path share one host channel
 * and one store ({@link EncryptedFile}, or {@link BlockFileChannel} for unencrypted files), so no
 * two stores in this process lock the same file. Reads and writes go through 4096-byte pages that
 * are written back when released or flushed.
 */
final class ChannelRegistry {

    private static final Map<String, CachedChannel> OPEN = new HashMap<>();

    private ChannelRegistry() {
    }

    /** Opens (or shares) the store for a host path; mode "r" opens it read-only. */
    static CachedChannel openChannel(EncryptedRandomAccessFile owner, String externalPath, String mode,
                                     boolean noEncrypt) throws IOException {
        boolean writable = !"r".equals(mode);
        synchronized (ChannelRegistry.class) {
            CachedChannel c = OPEN.get(externalPath);
            if (c == null) {
                c = new CachedChannel(externalPath, noEncrypt);
                c.open(new RandomAccessFile(externalPath, writable ? "rw" : "r"), writable);
                OPEN.put(externalPath, c);
            } else if (writable && !c.writable) {
                c.reopenWritable();
            }
            c.refs++;
            return c;
        }
    }

    /**
     * Wraps an already open channel (from a descriptor). Content that is not an encrypted file is
     * served as it is; a non-empty file is not bound to the generated name, which would not match
     * the name it was written under.
     */
    static CachedChannel obtainChannel(EncryptedRandomAccessFile owner, String name, FileChannel ch,
                                       FileDescriptor fd, boolean noEncrypt) throws IOException {
        RandomAccessFile reopened = null;
        if (!noEncrypt && !isReadable(ch)) {
            // A write-only descriptor (FileOutputStream) can't read the store's header and pointer
            // blocks: the file is opened again read/write.
            reopened = reopen(fd);
            ch = reopened.getChannel();
        }
        boolean foreign = !noEncrypt && EncryptedFile.isProbableDatabase(ch, true);
        CachedChannel c = new CachedChannel(name, noEncrypt || foreign);
        c.raf = reopened;
        c.fd = fd;
        c.channel = ch;
        c.writable = isWritable(ch);
        try {
            c.store = c.plain ? new BlockFileChannel(ch)
                : new EncryptedFile(ch, ch.size() == 0 ? name : null, !c.writable);
            c.length = c.store.size();
        } catch (IOException | RuntimeException e) {
            if (reopened != null) {
                reopened.close();
            }
            throw e;
        }
        c.refs = 1;
        return c;
    }

    private static boolean isReadable(FileChannel ch) throws IOException {
        try {
            ch.read(ByteBuffer.allocate(0), 0L);
            return true;
        } catch (NonReadableChannelException e) {
            return false;
        }
    }

    private static boolean isWritable(FileChannel ch) throws IOException {
        try {
            ch.write(ByteBuffer.allocate(0), 0L);
            return true;
        } catch (NonWritableChannelException e) {
            return false;
        }
    }

    /** Opens the file behind a descriptor anew, read/write, through /proc/self/fd. */
    private static RandomAccessFile reopen(FileDescriptor fd) throws IOException {
        return new RandomAccessFile("/proc/self/fd/" + FPFileDescriptor.numberOf(fd), "rw");
    }

    /**
     * Re-binds an encrypted file to its new path before a rename. Returns false only if the file
     * is an encrypted file that cannot be opened under its old path.
     */
    static boolean relocateChannel(File hostFile, String oldPath, String newPath, boolean encrypt) {
        synchronized (ChannelRegistry.class) {
            try {
                CachedChannel c = OPEN.get(oldPath);
                if (c != null) {
                    c.rename(newPath);
                    return true;
                }
                if (!encrypt || !hostFile.isFile()) {
                    return true;
                }
                try (RandomAccessFile raf = new RandomAccessFile(hostFile, "rw")) {
                    FileChannel ch = raf.getChannel();
                    if (ch.size() == 0 || EncryptedFile.isProbableDatabase(ch, true)) {
                        return true;
                    }
                    new EncryptedFile(ch, oldPath, true).setFileName(newPath);
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** One 4096-byte page of a file. */
    static final class CachedPage {
        final byte[] data = new byte[BlockStorage.BLOCK_SIZE];
        long index;
        boolean dirty;
        int pins;
    }

    /** A shared store with its page cache and cached logical length. */
    static final class CachedChannel {
        private String name;
        private final boolean plain;
        private RandomAccessFile raf;
        private FileDescriptor fd;
        private FileChannel channel;
        private BlockStorage store;
        private boolean writable;
        private long length;
        private int refs;
        private final Map<Long, CachedPage> pages = new HashMap<>();

        private CachedChannel(String name, boolean plain) {
            this.name = name;
            this.plain = plain;
        }

        private void open(RandomAccessFile file, boolean canWrite) throws IOException {
            try {
                raf = file;
                fd = file.getFD();
                channel = file.getChannel();
                writable = canWrite;
                // An empty host file (made outside the wrapper) reads as an empty file; a writable
                // open gives it a header.
                store = plain || (!canWrite && channel.size() == 0) ? new BlockFileChannel(channel)
                    : new EncryptedFile(channel, name, !canWrite);
                length = store.size();
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
        }

        private void reopenWritable() throws IOException {
            RandomAccessFile old = raf;
            open(new RandomAccessFile(name, "rw"), true);
            old.close();
        }

        synchronized CachedPage getPage(EncryptedRandomAccessFile owner, long filePointer) throws IOException {
            long index = filePointer / BlockStorage.BLOCK_SIZE;
            CachedPage page = pages.get(index);
            if (page == null) {
                page = new CachedPage();
                page.index = index;
                if (index * BlockStorage.BLOCK_SIZE < length) {
                    store.read((int) index, page.data);
                }
                pages.put(index, page);
            }
            page.pins++;
            return page;
        }

        /** Writes the page back if it changed; the holder may go on using it (it is written again when released again). */
        synchronized void releasePage(EncryptedRandomAccessFile owner, CachedPage page) throws IOException {
            if (page == null) {
                return;
            }
            writeBack(page);
            if (page.pins > 0 && --page.pins == 0 && pages.get(page.index) == page) {
                pages.remove(page.index);
            }
        }

        private void writeBack(CachedPage page) throws IOException {
            if (!page.dirty) {
                return;
            }
            long len = Math.min(BlockStorage.BLOCK_SIZE, length - page.index * BlockStorage.BLOCK_SIZE);
            if (len > 0) {
                store.write((int) page.index, page.data, (int) len);
            }
            page.dirty = false;
        }

        synchronized void flush(EncryptedRandomAccessFile owner) throws IOException {
            for (CachedPage page : pages.values()) {
                writeBack(page);
            }
        }

        void sync(boolean metadata) throws IOException {
            channel.force(metadata);
        }

        boolean isUsable() {
            return channel.isOpen();
        }

        FileDescriptor getDescriptor() {
            return fd;
        }

        FileChannel getChannel() {
            return channel;
        }

        FileLock acquireLock(boolean tryLock, boolean shared) throws IOException {
            return tryLock ? channel.tryLock(0L, Long.MAX_VALUE, shared) : channel.lock(0L, Long.MAX_VALUE, shared);
        }

        /** Binds the file to a new name (its new host path). */
        void rename(String newName) throws IOException {
            synchronized (ChannelRegistry.class) {
                if (!writable && raf != null) {
                    reopenWritable();
                }
                store.setFileName(newName);
                if (OPEN.get(name) == this) {
                    OPEN.remove(name);
                    OPEN.put(newName, this);
                }
                name = newName;
            }
        }

        synchronized long getLength() {
            return length;
        }

        /** Sets the logical length, shrinking or growing; pages past the end are cut. */
        synchronized void truncate(EncryptedRandomAccessFile owner, long newLength) throws IOException {
            if (newLength < length) {
                for (Iterator<CachedPage> it = pages.values().iterator(); it.hasNext(); ) {
                    CachedPage page = it.next();
                    long start = page.index * BlockStorage.BLOCK_SIZE;
                    if (start >= newLength) {
                        Arrays.fill(page.data, (byte) 0);
                        page.dirty = false;
                        it.remove();
                    } else if (start + BlockStorage.BLOCK_SIZE > newLength) {
                        Arrays.fill(page.data, (int) (newLength - start), BlockStorage.BLOCK_SIZE, (byte) 0);
                    }
                }
            }
            store.setSize(newLength);
            length = newLength;
        }

        /** Drops one holder; the last one writes everything back and closes the file. */
        void close(EncryptedRandomAccessFile owner) throws IOException {
            synchronized (ChannelRegistry.class) {
                if (--refs > 0) {
                    return;
                }
                if (OPEN.get(name) == this) {
                    OPEN.remove(name);
                }
                try {
                    flush(owner);
                } finally {
                    pages.clear();
                    if (raf != null) {
                        raf.close();
                    } else {
                        channel.close();
                    }
                }
            }
        }
    }
}
