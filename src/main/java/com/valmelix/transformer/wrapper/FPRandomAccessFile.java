/*
 * Provides RandomAccessFile-style reads, writes, seeking and locking over one of two backends. One
 * is a FileChannel with its FileDescriptor, set by init(FileChannel, FileDescriptor). The other is
 * a RandomAccessFile opened on an FPFile's backing file, set by init(FPFile, String). A non-null
 * mFileChannel selects the channel path in every method; otherwise mOrigRAF is used. One init call
 * must come before any other method. The read, write, seek and skip methods all move the same file
 * position, whichever backend is active.
 */
package com.valmelix.transformer.wrapper;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public abstract class FPRandomAccessFile implements Closeable, DataInput, DataOutput {

    /**
     * Channel backend. When non-null it takes precedence over mOrigRAF in every method.
     */
    private FileChannel mFileChannel;
    /**
     * The descriptor returned by getOrigFD in channel mode. init(FPFile, String) leaves it
     * untouched, since that mode reads the descriptor from mOrigRAF.
     */
    private FileDescriptor mFileChannelFD;
    private RandomAccessFile mOrigRAF;

    FPRandomAccessFile() {
    }

    public void init(FileChannel channel, FileDescriptor fd) {
        mFileChannel = channel;
        mFileChannelFD = fd;
        mOrigRAF = null;
    }

    /**
     * Throws FileNotFoundException when the FPFile has no backing file. The mode string goes
     * straight to the RandomAccessFile constructor.
     */
    public void init(FPFile file, String mode) throws FileNotFoundException {

        if( file.getFile() == null ) {
            throw new FileNotFoundException("File: " + file);
        }

        mFileChannel = null;
        mOrigRAF = new RandomAccessFile(file.getFile(), mode);
    }

    public FileDescriptor getOrigFD() {
        try {
            // An IOException from RandomAccessFile.getFD gives null instead of propagating.
            return (mFileChannel != null) ? mFileChannelFD : mOrigRAF.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    FileChannel getInternalChannel() {
        // In RandomAccessFile mode this is the RAF's own channel, which shares its file position.
        return mFileChannel != null ? mFileChannel : mOrigRAF.getChannel();
    }

    FileLock lock(boolean tryLock, long offset, long size, boolean shared) throws IOException {
        FileLock lock;
        FileChannel channel = getInternalChannel();
        if (channel == null) {
            throw new IOException("null channel in FPRandomAccessFile");
        }
        if (tryLock) {
            // tryLock returns null at once when an overlapping lock is held elsewhere, while lock
            // blocks until the region is free.
            lock = channel.tryLock(offset, size, shared);
        } else {
            lock = channel.lock(offset, size, shared);
        }
        return lock;
    }

    public void flush(boolean metadataToo) throws IOException {
        if( mFileChannel != null ) {
            // With metadataToo true, file metadata such as size and times is written to the device
            // along with the content.
            mFileChannel.force(metadataToo);
        } else {
            mOrigRAF.getChannel().force(metadataToo);
        }
    }

    public int read() throws IOException {
        if( mFileChannel != null ) {
            ByteBuffer temp = ByteBuffer.allocate(1);
            // A channel read that returns less than 1 is taken as end of file, giving -1.
            if (mFileChannel.read(temp) < 1) {
                return -1;
            }
            temp.rewind();
            // Masking maps the signed byte to 0–255, so a stored byte of -1 is returned as 255,
            // keeping -1 free for end of file.
            return temp.get() & 0xFF;
        } else {
            return mOrigRAF.read();
        }
    }

    public int read(byte[] buff, int offset, int length) throws IOException {

        if( buff == null) {
            throw new NullPointerException();
        }
        if( offset < 0 || length < 0 || offset+length > buff.length ) {
            throw new IndexOutOfBoundsException();
        }

        // A zero-length request returns 0 without touching the file, even at end of file.
        if(length == 0) {
            return 0;
        }

        if( mFileChannel != null ) {
            // The data is read into a scratch buffer and then copied. Example: with length 8 and 3
            // bytes left, lenRead is 3 and buff[offset..offset+2] is filled. At end of file
            // lenRead is -1, flip leaves nothing remaining, nothing is copied and -1 is returned.
            ByteBuffer temp = ByteBuffer.allocate(length);
            int lenRead = mFileChannel.read(temp);
            temp.flip();
            temp.get(buff, offset, temp.remaining());
            return lenRead;
        } else {
            return mOrigRAF.read(buff, offset, length);
        }
    }

    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    public int available() throws IOException {
        if( mFileChannel != null ) {
            // The remaining byte count is narrowed to int.
            return (int) (mFileChannel.size() - mFileChannel.position());
        } else {
            return (int) (mOrigRAF.length() - mOrigRAF.getFilePointer());
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        if( mFileChannel != null ) {
            ByteBuffer temp = ByteBuffer.allocate(1);
            temp.put((byte) oneByte);
            temp.flip();
            mFileChannel.write(temp);
        } else {
            mOrigRAF.write(oneByte);
        }
    }

    @Override
    public void write(byte[] buff, int offset, int length) throws IOException {

        if( buff == null) {
            throw new NullPointerException();
        }
        if( offset < 0 || length < 0 || offset+length > buff.length ) {
            throw new IndexOutOfBoundsException();
        }

        if(length == 0) {
            return;
        }

        if( mFileChannel != null ) {
            // ByteBuffer.wrap does not copy, so the channel writes straight from the caller's
            // array slice.
            ByteBuffer temp = ByteBuffer.wrap(buff, offset, length);
            mFileChannel.write(temp);
        } else {
            mOrigRAF.write(buff, offset, length);
        }
    }

    @Override
    public void write(byte[] buff) throws IOException {
        write(buff, 0, buff.length);
    }

    public long getFilePointer() throws IOException {
        return (mFileChannel != null) ? mFileChannel.position() : mOrigRAF.getFilePointer();
    }

    public void seek(long offset) throws IOException {
        if( mFileChannel != null ) {
            mFileChannel.position(offset);
        } else {
            mOrigRAF.seek(offset);
        }
    }

    public long length() throws IOException {
        return (mFileChannel != null) ? mFileChannel.size() :  mOrigRAF.length();
    }

    public void setLength(long newLength) throws IOException {
        if( mFileChannel != null ) {
            // FileChannel.truncate never grows a file, so in channel mode a newLength above the
            // current size leaves the size unchanged. RandomAccessFile.setLength extends it.
            mFileChannel.truncate(newLength);
        } else {
            mOrigRAF.setLength(newLength);
        }
    }

    @Override
    public void close() throws IOException {
        if( mFileChannel != null ) {
            // Closes only the active backend.
            mFileChannel.close();
        } else {
            mOrigRAF.close();
        }
    }

    @Override
    public void readFully(byte[] buff, int offset, int length) throws IOException {
        // Reads until length bytes have arrived; only the end of the file before that is
        // EOFException.
        int n = 0;
        while( n < length ) {
            int count = read(buff, offset + n, length - n);
            if( count < 0 ) {
                throw new EOFException();
            }
            n += count;
        }
    }

    @Override
    public void readFully(byte[] buff) throws IOException {
        readFully(buff, 0, buff.length);
    }

    @Override
    public int skipBytes(int toSkip) throws IOException {
        // The long form never returns more than toSkip, so the result fits back into an int.
        return (int) skipBytes((long) toSkip);
    }

    public long skipBytes(long toSkip) throws IOException {
        // Like RandomAccessFile.skipBytes: stops at the end of the file and returns the count
        // skipped, not the new position.
        long curPos = getFilePointer();
        // The skip is clamped to the range 0 to the bytes left. Example: length 100, position 90,
        // toSkip 20 gives skip 10 and a seek to 100. A negative toSkip gives 0 and the position
        // stays put.
        long skip = Math.max(0L, Math.min(toSkip, length() - curPos));
        seek(curPos + skip);
        return skip;
    }

}
