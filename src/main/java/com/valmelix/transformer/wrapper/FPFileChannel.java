/*
 * Exposes a FileChannel-style API (single and scatter/gather reads and writes, positional I/O,
 * transfers, truncate, map and lock) over the EncryptedRandomAccessFile held in raf, for both
 * plain ByteBuffer and ByteBufferWrapper buffers. Each I/O method starts with openCheck and then
 * consults mMode, fixed once by the constructor's mode string, to refuse reads on a write-only
 * channel or writes on a read-only one. The raf object is the shared monitor: operations that move
 * its file pointer synchronize on it, so positional reads, writes and transfers can seek, work and
 * restore the old pointer without another thread stepping in between. Bulk and positional methods
 * are layered on the single-buffer read and write, which copy through a temporary byte array.
 */
package com.valmelix.transformer.wrapper;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.buffer.BufferAccess;
import com.valmelix.transformer.wrapper.buffer.ByteBufferWrapper;
import com.valmelix.transformer.wrapper.buffer.ByteChannel2;
import com.valmelix.transformer.wrapper.buffer.MappedFileBuffer;
import com.valmelix.transformer.wrapper.buffer.ReadableChannel;
import com.valmelix.transformer.wrapper.buffer.ReadableChannel2;
import com.valmelix.transformer.wrapper.buffer.WritableChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.AbstractInterruptibleChannel;

/**
 * A file channel backed by an {@link EncryptedRandomAccessFile}.
 */
public class FPFileChannel extends AbstractInterruptibleChannel
  implements ReadableChannel, ByteChannel, ScatteringByteChannel, BufferAccess,
    GatheringByteChannel, ByteChannel2 {

  /**
   * Throws on every call, so instances can only be built through the two-argument constructor.
   */
  protected FPFileChannel() {
    super();
    throw new UnsupportedOperationException(
        "FPFileChannel() no-arg constructor not supported.");
  }

  /**
   * Maps the mode string to mMode: "r" gives READ_ONLY, "w" gives WRITE_ONLY, and null or any
   * other string, such as "rw", gives READ_WRITE; PRIVATE is never chosen here.
   */
  public FPFileChannel(EncryptedRandomAccessFile raf, String mode) {
    this.raf = raf;
    if (mode == null)
      mMode = MapMode.READ_WRITE;
    else if (mode.equals("r"))
      mMode = MapMode.READ_ONLY;
    else if (mode.equals("w"))
      mMode = MapMode.WRITE_ONLY;
    else
      mMode = MapMode.READ_WRITE;
  }

  /**
   * Open state is taken from raf, so a channel whose raf was closed by other code also fails here.
   */
  void openCheck() throws ClosedChannelException {
    if (!raf.isOpen())
      throw new ClosedChannelException();
  }

  /**
   * Only the open check is made, so a read-only channel may also flush; metaData is passed
   * straight to raf.flush.
   */
  public void force(boolean metaData) throws IOException {
    openCheck();
    synchronized (raf) {
      raf.flush(metaData);
    }
  }

  /**
   * AbstractInterruptibleChannel.close calls this at most once; after raf is closed every later
   * openCheck throws ClosedChannelException.
   */
  @Override
  protected void implCloseChannel() throws IOException {
    synchronized (raf) {
      raf.close();
    }
  }

  /**
   * A negative position is rejected before raf is touched; the channel is returned so calls can be
   * chained.
   */
  public FPFileChannel position(long newPosition) throws IOException {
    openCheck();
    if (newPosition < 0L)
      throw new IllegalArgumentException(
          "New position must be non-negative.");
    synchronized (raf) {
      raf.seek(newPosition);
      return this;
    }
  }

  @Override
  public int read(ByteBufferWrapper dst) throws IOException {
    if (dst == null) throw new NullPointerException();

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    synchronized (raf) {
      // The temporary array is sized to dst.remaining(), so one call reads at most that many bytes
      // into dst.
      byte[] buffer = new byte[dst.remaining()];

      int ret = raf.read(buffer);

      // On -1 nothing is put into dst but -1 is still returned; if raf.read fills only 4 of a
      // 10-byte array, just those 4 bytes are put and dst's position advances by 4.
      dst.put(buffer, 0, (ret == -1) ? 0 : ret);

      return ret;
    }
  }


  /**
   * Same steps as the ByteBufferWrapper version, for a plain ByteBuffer.
   */
  @Override
  public int read(ByteBuffer dst) throws IOException {
    if (dst == null) throw new NullPointerException();

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    synchronized (raf) {
      byte[] buffer = new byte[dst.remaining()];

      int ret = raf.read(buffer);

      dst.put(buffer, 0, (ret == -1) ? 0 : ret);

      return ret;
    }
  }


  /**
   * Saves the file pointer, seeks to position, reads, then restores the pointer in finally, so the
   * channel's own position is unchanged even if the read throws.
   */
  public int read(ByteBufferWrapper dst, long position) throws IOException {
    if (dst == null) throw new NullPointerException();

    if (position < 0L) throw new IllegalArgumentException();

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    // An empty dst returns 0 without any seek, even when position lies past the end.
    if (!dst.hasRemaining())
      return 0;

    // position() and position(long) lock raf again; Java monitors are reentrant, and holding raf
    // here keeps other threads from moving the pointer between the save, the read and the restore.
    synchronized (raf) {
      long prevPosition = position();
      position(position);

      try {
        return read(dst);
      } finally {
        position(prevPosition);
      }
    }
  }

  /**
   * Same positional steps as the ByteBufferWrapper version above, for a plain ByteBuffer.
   */
  public int read(ByteBuffer dst, long position) throws IOException {
    if (dst == null) throw new NullPointerException();

    if (position < 0L) throw new IllegalArgumentException();

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    if (!dst.hasRemaining())
      return 0;

    synchronized (raf) {
      long prevPosition = position();
      position(position);

      try {
        return read(dst);
      } finally {
        position(prevPosition);
      }
    }
  }

  /**
   * Each buffer is filled in turn through read(ByteBufferWrapper). At end of file the reading
   * stops; -1 is returned only if nothing was read.
   */
  @Override
  public long read(ByteBufferWrapper[] dsts, int offset, int length) throws
      IOException {
    if (offset < 0 || length < 0 || offset + length > dsts.length) {
      throw new IndexOutOfBoundsException();
    }

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    int end = offset + length;
    long total = 0L;
    for (int i = offset; i < end; ++i) {
      int n = read(dsts[i]);
      // A short read does not stop the loop; only a negative count ends it early. If the first
      // buffer gets 6 bytes and the second call returns -1, 6 is returned; if the first call
      // returns -1, -1 is returned.
      if (n < 0) return total == 0L ? -1L : total;
      total += n;
    }

    return total;
  }

  /**
   * Same loop and end-of-file rule as the ByteBufferWrapper version above.
   */
  @Override
  public long read(ByteBuffer[] dsts, int offset, int length) throws
      IOException {
    if (offset < 0 || length < 0 || offset + length > dsts.length) {
      throw new IndexOutOfBoundsException();
    }

    openCheck();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    int end = offset + length;
    long total = 0L;
    for (int i = offset; i < end; ++i) {
      int n = read(dsts[i]);
      if (n < 0) return total == 0L ? -1L : total;
      total += n;
    }

    return total;
  }

  /**
   * Covers the whole array, from index 0 through dsts.length.
   */
  @Override
  public long read(ByteBufferWrapper[] dsts) throws IOException {
    return read(dsts, 0, dsts.length);
  }

  @Override
  public long read(ByteBuffer[] dsts) throws IOException {
    return read(dsts, 0, dsts.length);
  }

  @Override
  public int write(ByteBufferWrapper src) throws IOException {
    if (src == null) throw new NullPointerException();

    openCheck();

    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    synchronized (raf) {
      // All of src's remaining bytes are drained into the array, moving src's position to its
      // limit; the count returned is that full length, not a figure reported by raf.
      byte[] buffer = new byte[src.remaining()];
      src.get(buffer);

      raf.write(buffer);
      return buffer.length;
    }
  }

  @Override
  public int write(ByteBuffer src) throws IOException {
    if (src == null) throw new NullPointerException();

    openCheck();

    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    synchronized (raf) {
      byte[] buffer = new byte[src.remaining()];
      src.get(buffer);

      raf.write(buffer);
      return buffer.length;
    }
  }

  /**
   * The mode is checked inside each write(src) call, so with at least one buffer a read-only
   * channel fails on the first one; the return is the sum of the per-buffer counts.
   */
  @Override
  public long write(ByteBufferWrapper[] srcs, int offset, int length) throws
      IOException {
    if (offset < 0 || length < 0 || offset + length > srcs.length) {
      throw new IndexOutOfBoundsException();
    }

    openCheck();

    int end = offset + length;
    long written = 0L;
    for (int i = offset; i < end; ++i) {
      written += write(srcs[i]);
    }
    return written;
  }

  @Override
  public long write(ByteBuffer[] srcs, int offset, int length) throws
      IOException {
    if (offset < 0 || length < 0 || offset + length > srcs.length) {
      throw new IndexOutOfBoundsException();
    }

    openCheck();

    int end = offset + length;
    long written = 0L;
    for (int i = offset; i < end; ++i) {
      written += write(srcs[i]);
    }
    return written;
  }

  @Override
  public long write(ByteBufferWrapper[] srcs) throws IOException {
    return write(srcs, 0, srcs.length);
  }

  @Override
  public long write(ByteBuffer[] srcs) throws IOException {
    return write(srcs, 0, srcs.length);
  }

  /**
   * Works on raf's file pointer directly, and restores it in finally so the channel position stays
   * put even when the write fails; unlike the positional read, an empty src still seeks and writes
   * zero bytes.
   */
  public int write(ByteBufferWrapper src, long position) throws IOException {
    if (src == null) throw new NullPointerException();
    if (position < 0L) throw new IllegalArgumentException();

    openCheck();
    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    synchronized (raf) {
      long prevPosition = raf.getFilePointer();

      try {
        raf.seek(position);
        return write(src);
      } finally {
        raf.seek(prevPosition);
      }
    }
  }

  public int write(ByteBuffer src, long position) throws IOException {
    if (src == null) throw new NullPointerException();
    if (position < 0L) throw new IllegalArgumentException();

    openCheck();
    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    synchronized (raf) {
      long prevPosition = raf.getFilePointer();

      try {
        raf.seek(position);
        return write(src);
      } finally {
        raf.seek(prevPosition);
      }
    }
  }

  /**
   * Copies at most count bytes from src into this file starting at position, in chunks of at most
   * TRANSFER_SIZE through one reused buffer, and restores the file pointer afterwards. A position
   * equal to size() is accepted and appends; one beyond it copies nothing and returns 0.
   */
  public long transferFrom(ReadableChannel2 src, long position, long count)
    throws IOException {

    openCheck();

    if (!src.isOpen())
      throw new ClosedChannelException();

    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    long bytesTransferred = 0L;

    // Bounding count to the int range keeps the int casts of the Math.min results below exact.
    if (position < 0 || count < 0 || count > Integer.MAX_VALUE) {
      throw new IllegalArgumentException();
    }

    if (position > size()) {
      return 0L;
    } else {
      synchronized (raf) {
        long oldPos = raf.getFilePointer();

        try {
          raf.seek(position);

          ByteBufferWrapper buffer;

          // Count 100 gives a 100-byte buffer and count 10000 gives 4096; count 0 gives an empty
          // buffer and the loop below never runs.
          buffer = ByteBufferWrapper.allocate((int) Math.min(count,
              TRANSFER_SIZE));

          while (bytesTransferred < count) {
            int needed = (int) Math.min(count - bytesTransferred,
                TRANSFER_SIZE);
            // clear then limit restricts each src.read to the bytes still wanted; flip then
            // exposes exactly the bytes read to write.
            buffer.clear();
            buffer.limit(needed);
            int bytesRead = src.read(buffer);
            buffer.flip();

            // Zero bytes or end of stream ends the transfer.
            if (bytesRead <= 0)
              break;
            else {
              int bytesWritten = write(buffer);
              bytesTransferred += bytesWritten;

              // write(buffer) returns the buffer's remaining count, which after flip equals
              // bytesRead, so this only trips if those two ever disagree.
              if (bytesWritten != bytesRead)
                throw new RuntimeException("Different transferFrom amounts?! " +
                    bytesRead + " vs " + bytesWritten);

              // A short read ends the loop. With count 10000, the first pass wants and gets 4096;
              // if src then returns 1000 of the next 4096, 5096 is returned.
              if (bytesRead != needed) break;
            }
          }
        } finally {
          raf.seek(oldPos);
        }
      }
    }

    return bytesTransferred;
  }

  /**
   * Same chunked copy as the ReadableChannel2 version above, using a plain ByteBuffer.
   */
  public long transferFrom(ReadableByteChannel src, long position, long count)
    throws IOException {

    openCheck();

    if (!src.isOpen())
      throw new ClosedChannelException();

    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    long bytesTransferred = 0L;

    if (position < 0 || count < 0 || count > Integer.MAX_VALUE) {
      throw new IllegalArgumentException();
    }

    if (position > size()) {
      return 0L;
    } else {
      synchronized (raf) {
        long oldPos = raf.getFilePointer();

        try {
          raf.seek(position);

          ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count,
              TRANSFER_SIZE));

          while (bytesTransferred < count) {
            int needed = (int) Math.min(count - bytesTransferred,
                TRANSFER_SIZE);
            buffer.clear();
            buffer.limit(needed);
            int bytesRead = src.read(buffer);
            buffer.flip();

            if (bytesRead <= 0)
              break;
            else {
              int bytesWritten = write(buffer);
              bytesTransferred += bytesWritten;

              if (bytesWritten != bytesRead)
                throw new RuntimeException("Different transferFrom amounts?! " +
                    bytesRead + " vs " + bytesWritten);

              if (bytesRead != needed) break;
            }
          }
        } finally {
          raf.seek(oldPos);
        }
      }
    }

    return bytesTransferred;
  }

  /**
   * Copies up to count bytes from this file at position into target and restores the file pointer;
   * the copy ends early once target.write takes fewer bytes than it was offered.
   */
  public long transferTo(long position, long count, WritableChannel target)
    throws IOException {

    openCheck();

    if (!target.isOpen())
      throw new ClosedChannelException();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    long bytesTransferred = 0L;

    if (position < 0 || count < 0)
      throw new IllegalArgumentException();

    synchronized (raf) {
      long oldPos = raf.getFilePointer();

      try {
        raf.seek(position);

        // Nothing to copy from a position past the end.
        long numBytes = Math.max(0L, Math.min(count, raf.length() - position));
        // With length 10000, position 9000 and count 5000, numBytes is 1000 and the array holds
        // 1000 bytes; position 12000 gives numBytes 0, an empty array and a return of 0.
        byte[] buffer = new byte[(int) Math.min(TRANSFER_SIZE, numBytes)];

        while (bytesTransferred < numBytes) {
          int needed = (int) Math.min(buffer.length, numBytes - bytesTransferred);
          int bytesRead = raf.read(buffer, 0, needed);

          // numBytes was bounded by the file length, so each read is expected to fill needed
          // bytes; fewer raises an unchecked exception.
          if (bytesRead != needed) {
            throw new RuntimeException("Different transferTo amounts?! " +
                bytesRead + " vs " + needed);
          }

          ByteBufferWrapper bb = ByteBufferWrapper.wrap(buffer, 0, bytesRead);
          int bytesWritten = target.write(bb);
          // A negative count is not added, but it still ends the loop at the check below.
          if (bytesWritten > 0)
            bytesTransferred += bytesWritten;

          // The bytes target did take are counted; the rest of the chunk is not offered again.
          if (bytesWritten != bytesRead)
            break;
        }
      } finally {
        raf.seek(oldPos);
      }
    }

    return bytesTransferred;
  }

  /**
   * Same chunked copy as the WritableChannel version above, wrapping each chunk in a plain
   * ByteBuffer.
   */
  public long transferTo(long position, long count, WritableByteChannel target)
    throws IOException {

    openCheck();

    if (!target.isOpen())
      throw new ClosedChannelException();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    long bytesTransferred = 0L;

    if (position < 0 || count < 0)
      throw new IllegalArgumentException();

    synchronized (raf) {
      long oldPos = raf.getFilePointer();

      try {
        raf.seek(position);

        // Nothing to copy from a position past the end.
        long numBytes = Math.max(0L, Math.min(count, raf.length() - position));
        byte[] buffer = new byte[(int) Math.min(TRANSFER_SIZE, numBytes)];

        while (bytesTransferred < numBytes) {
          int needed = (int) Math.min(buffer.length, numBytes - bytesTransferred);
          int bytesRead = raf.read(buffer, 0, needed);

          if (bytesRead != needed) {
            throw new RuntimeException("Different transferTo amounts?! " +
                bytesRead + " vs " + needed);
          }

          ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
          int bytesWritten = target.write(bb);
          if (bytesWritten > 0)
            bytesTransferred += bytesWritten;

          if (bytesWritten != bytesRead)
            break;
        }
      } finally {
        raf.seek(oldPos);
      }
    }

    return bytesTransferred;
  }

  /**
   * The length comes straight from raf after the open check.
   */
  public long size() throws IOException {
    openCheck();
    return raf.length();
  }

  public FPFileChannel truncate(long size) throws IOException {
    openCheck();

    // openCheck runs first, then the size check, so a negative size on a read-only open channel
    // raises IllegalArgumentException rather than NonWritableChannelException.
    if (size < 0)
      throw new IllegalArgumentException();

    if (mMode == MapMode.READ_ONLY) throw new NonWritableChannelException();

    // A size past the end leaves the file as it is; only a position past size moves back.
    synchronized (raf) {
      // With length 100, truncate(40) shrinks the file to 40; truncate(120) with the pointer at
      // 150 keeps length 100 and moves the pointer to 120. In the shrinking branch the pointer is
      // left to raf.setLength.
      if (size < raf.length())
        raf.setLength(size);
      else if (raf.getFilePointer() > size)
        raf.seek(size);
      return this;
    }
  }

  /**
   * Only READ_ONLY mappings succeed; they are built as a MappedFileBuffer over raf with the given
   * position and size.
   */
  public MappedFileBuffer map(MapMode mode, long position, long size) {
    if (mode == null) throw new NullPointerException();

    if (position < 0 || size < 0 || size > Integer.MAX_VALUE)
      throw new IllegalArgumentException();

    // Mode errors are reported before the unsupported-mode error, so a writable request on a
    // read-only channel throws NonWritableChannelException.
    if (mode != MapMode.READ_ONLY && mMode == MapMode.READ_ONLY)
      throw new NonWritableChannelException();

    if (mMode == MapMode.WRITE_ONLY) throw new NonReadableChannelException();

    // only read-only mappings are supported
    if (mode == MapMode.READ_ONLY) {
      int intSize = (int) size;
      if (intSize == size)
        return new MappedFileBuffer(raf, position, intSize, true);
    }

    // Reached for PRIVATE, READ_WRITE and WRITE_ONLY requests; the stack trace is logged before
    // the exception is thrown.
    UnsupportedOperationException e = new UnsupportedOperationException("mmap " + mode);
    Logger.printStackTrace(e);
    throw e;
  }

  public long position() throws IOException {
    openCheck();
    return raf.getFilePointer();
  }

  /**
   * Exclusive lock request with position 0 and size Long.MAX_VALUE.
   */
  public WrapperFileLock lock() throws IOException {
    return lock(0L, Long.MAX_VALUE, false);
  }

  /**
   * position and size are only recorded in the returned WrapperFileLock; raf is locked over 0 to
   * Long.MAX_VALUE each time. The first argument to raf.lock is false here and true in tryLock,
   * the only difference between the two.
   */
  public WrapperFileLock lock(long position, long size, boolean shared)
      throws IOException {

    openCheck();

    // As with FileChannel, an exclusive lock needs write access and a shared lock needs read
    // access.
    if (mMode == MapMode.READ_ONLY && !shared)
      throw new NonWritableChannelException();

    if (mMode == MapMode.WRITE_ONLY && shared)
      throw new NonReadableChannelException();

    return WrapperFileLock.create(this, position, size, raf.lock(false, 0L,
        Long.MAX_VALUE, shared));
  }

  /**
   * Non-blocking counterpart of lock(), with the same whole-range exclusive request.
   */
  public WrapperFileLock tryLock() throws IOException {
    return tryLock(0L, Long.MAX_VALUE, false);
  }

  public WrapperFileLock tryLock(long position, long size, boolean shared)
      throws IOException {

    openCheck();

    if (mMode == MapMode.READ_ONLY && !shared)
      throw new NonWritableChannelException();

    if (mMode == MapMode.WRITE_ONLY && shared)
      throw new NonReadableChannelException();

    return WrapperFileLock.create(this, position, size, raf.lock(true, 0L,
        Long.MAX_VALUE, shared));
  }

  /**
   * Mode constants are compared by identity everywhere, both for the channel's access mode and for
   * map requests.
   */
  public static class MapMode {

    public static final MapMode PRIVATE = new MapMode();
    public static final MapMode READ_ONLY = new MapMode();
    public static final MapMode WRITE_ONLY = new MapMode();
    public static final MapMode READ_WRITE = new MapMode();

    /**
     * WRITE_ONLY has no FileChannel counterpart and converts to null, as does any instance other
     * than the four constants.
     */
    public FileChannel.MapMode convert() {
      if (this == PRIVATE)
        return FileChannel.MapMode.PRIVATE;

      if (this == READ_ONLY)
        return FileChannel.MapMode.READ_ONLY;

      if (this == READ_WRITE)
        return FileChannel.MapMode.READ_WRITE;

      return null;
    }
  }

  /**
   * Also the monitor that guards the file pointer for every positioned operation.
   */
  private EncryptedRandomAccessFile raf;
  /**
   * Set once in the constructor; read by the read, write, transfer, truncate, map and lock
   * methods.
   */
  private MapMode mMode;

  /**
   * Upper bound in bytes on each chunk moved by transferFrom and transferTo.
   */
  private static final int TRANSFER_SIZE = 4096;

}
