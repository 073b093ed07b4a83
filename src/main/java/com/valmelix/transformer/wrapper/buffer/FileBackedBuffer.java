package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.InvalidMarkException;
import java.nio.ReadOnlyBufferException;

public abstract class FileBackedBuffer 
{

    /**
     * Means no mark is set; reset() throws InvalidMarkException while the mark holds it.
     */
    private static final int UNSET_MARK = -1;
    private final int capacity;
    private int limit;
    
    protected EncryptedRandomAccessFile file;
    protected long mOffset;
    protected final int unitSize;
    
    private int position;
    private int mark = UNSET_MARK;
    protected boolean readOnly;
    
    protected ByteOrder order;
    
    private Buffer mBuffer;
    
	/**
	 * File mode: capacity, limit, position and mark count units of unitSize bytes, starting at
	 * byte offset in file. A negative capacity is rejected, limit starts equal to capacity, and
	 * position starts at 0 with no mark.
	 */
	protected FileBackedBuffer(int unitSize, EncryptedRandomAccessFile file, long offset,
			int newCapacity, boolean readOnly, ByteOrder order) {
		if (newCapacity < 0) {
			throw new IllegalArgumentException();
		}
		this.unitSize = unitSize;
		this.file = file;
        this.mOffset = offset;
		this.capacity = newCapacity;
		limit = newCapacity;
		this.readOnly = readOnly;
		this.order = order;
	}

	/**
	 * Wrapping mode: every Buffer method delegates to mBuffer. Here capacity and unitSize are -1
	 * and must not reach the file-offset code.
	 */
	FileBackedBuffer(Buffer bufferToWrap) {
		mBuffer = bufferToWrap;
        capacity = -1;
        unitSize = -1;
    }

    /**
     * Copies only the cursor state, so a duplicate starts with the same position, limit and mark
     * as its source.
     */
    protected FileBackedBuffer setFrom(FileBackedBuffer toCopy) {
        limit = toCopy.limit;
        position = toCopy.position;
        mark = toCopy.mark;
        return this;
    }

    /**
     * Follows java.nio compact: the remaining units move to the start, position ends at the old
     * remaining count, limit returns to capacity and the mark is dropped. Example: capacity 10,
     * position 7, limit 9 copies two units to the start, leaving position 2 and limit 10. Only
     * file mode can do this; a wrapped buffer gets IllegalStateException.
     */
    protected void doCompact() {
        if (mBuffer != null) throw new IllegalStateException();
        if (readOnly) throw new ReadOnlyBufferException();
        int amountRemaining = remaining();
        // We're going to read the remaining data in as bytes and then rewrite it
        // at the start of the buffer.
        ByteBuffer preparedBuffer = prepareOrRead(amountRemaining, 0, amountRemaining, false);
        /* Clear the internal position... */
        clear();
        /* Prepare the new buffer for writing. So it will actually write to the disk */
        ByteBuffer writeBuffer = prepareOrRead(amountRemaining, 0, amountRemaining, true);
        writeBuffer = writeBuffer.put(preparedBuffer);
        finishWrite(writeBuffer);
        limit = capacity;
        mark = UNSET_MARK;
    }

    /**
     * Writes the whole backing array, whatever the ByteBuffer's own position, at the file offset
     * of the current position. So the array must be exactly the size prepareOrRead checked.
     * Position then advances by array length divided by unitSize. A failed seek or write throws,
     * unchecked, and leaves the position as it was.
     */
    protected void finishWrite(ByteBuffer bufferToWrite) {
        long offset = -1;
        try {
            byte[] arr = bufferToWrite.array();
            /* Preserve the old offset */
            offset = file.getFilePointer();
            file.seek(newOffset());
            /* Now let's actually rewrite the buffer. */
            file.write(arr);
            position += (arr.length / unitSize);
        } 
        catch (IOException e) {
            throw new RuntimeException(e);
        } 
        finally {
            /* Reset the offset so reads and writes from other buffers will still be in the correct position */
            try {
                if (offset != -1) file.seek(offset);
            } 
            catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }
    }

    // Reads, or prepares for writing, a single unit of this buffer's own size.
    protected ByteBuffer prepareOrReadSingle(boolean write) {
		return prepareOrReadSingle(unitSize, write);
    }

    protected ByteBuffer prepareOrReadSingle(int amountInBytes, boolean write) {
		return prepareOrRead(amountInBytes, 1, 0, 1, write);
    }

    protected ByteBuffer prepareOrRead(int arrayLength, int offset, int length, boolean write) {
        return prepareOrRead(unitSize, arrayLength, offset, length, write);
    }

    /**
     * Every file-backed get and put goes through here. The size in bytes is length times
     * componentSize, checked against limit in units of unitSize. Example with unitSize 1, position
     * 6 and limit 10: a 4-byte int passes and leaves position at 10, and a following 8-byte long
     * fails with 8 + 10 > 10. A read seeks, fills the array and advances position. A write returns
     * a zeroed array and leaves the position change to finishWrite. The file pointer is put back
     * afterwards, so buffers sharing the file keep their own place.
     */
    protected ByteBuffer prepareOrRead(int componentSize, int arrayLength, int offset, int length, boolean write) {
        if (write && readOnly) throw new ReadOnlyBufferException();
        if (offset < 0 || length < 0) throw new IndexOutOfBoundsException();
        int totalSize = length * componentSize;
        if (((totalSize / unitSize) + position) > limit)
            throw write ? new BufferOverflowException() : new BufferUnderflowException();
        byte[] byteArr = new byte[totalSize];
        if (! write) {
        	// When reading, fill the array from the file; for writes the caller fills it and finishWrite stores it.
            long oldOffset = -1;
            try {
                oldOffset = file.getFilePointer();
                file.seek(newOffset());
                file.readFully(byteArr);
            } 
            catch (EOFException e) {
                // Bytes past the end of the file read as zeros.
                Logger.printStackTrace(e);
            }
            catch (IOException e) {
                // Any other failure reaches the caller, unchecked, with the position unchanged.
                throw new RuntimeException(e);
            }
            finally {
                try {
                    if (oldOffset != -1) file.seek(oldOffset);
                } 
                catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
            // Advanced even when the read ran past the end of the file, so a reading loop still
            // reaches the limit.
            position += (byteArr.length / unitSize);
        }
        return ByteBuffer.wrap(byteArr).order(order);
    }

    //Buffer - Complete
    public abstract Object array();

    // Buffer - complete
    public abstract int arrayOffset();

    // Buffer - complete
    public final int capacity() {
        if (mBuffer != null) {
            return mBuffer.capacity();
        } else {
            return capacity;
        }
    }

    // Buffer - complete
    public final int position() {
        if (mBuffer != null) {
            return mBuffer.position();
        } else {
            return position;
        }
    }

    // Buffer - complete
    public final FileBackedBuffer position(int newPosition) {
        if (mBuffer != null) {
            mBuffer.position(newPosition);
        } else {
            if (newPosition < 0 || newPosition > limit) throw new IllegalArgumentException();
            position = newPosition;
            // A mark beyond the new position is discarded, as in java.nio.
            if (mark > position) mark = UNSET_MARK;
        }
        return this;
    }

    // Buffer - complete
    public final int limit() {
        if (mBuffer != null) {
            return mBuffer.limit();
        } else {
            return limit;
        }
    }

    // Buffer - complete
    public final FileBackedBuffer limit(int newLimit) {
        if (mBuffer != null) {
            mBuffer.limit(newLimit);
        } else {
            if (newLimit < 0 || newLimit > capacity) throw new IllegalArgumentException();
            limit = newLimit;
            // Position and mark are pulled back so that neither lies past the new limit.
            if (position > limit) position = limit;
            if (mark > limit) mark = UNSET_MARK;
        }
        return this;
    }

    // Buffer - complete
    public final FileBackedBuffer mark() {
        if (mBuffer != null) {
            mBuffer.mark();
        } else {
            mark = position;
        }
        return this;
    }

    // Buffer - complete
    public final FileBackedBuffer reset() {
        if (mBuffer != null) {
            mBuffer.reset();
        } else {
            if (mark == UNSET_MARK) throw new InvalidMarkException();
            position = mark;
        }
        return this;
    }

    // Buffer - complete
    public final FileBackedBuffer clear() {
        if (mBuffer != null) {
            mBuffer.clear();
        } else {
            position = 0;
            limit = capacity;
            mark = UNSET_MARK;
        }
        return this;
    }

    // Buffer - complete
    public final FileBackedBuffer flip() {
        if (mBuffer != null) {
            mBuffer.flip();
        } else {
            limit = position;
            position = 0;
            mark = UNSET_MARK;
        }
        return this;
    }

    // Buffer - complete
    public final FileBackedBuffer rewind() {
        if (mBuffer != null) {
            mBuffer.rewind();
        } else {
            position = 0;
            mark = UNSET_MARK;
        }
        return this;
    }

    // Buffer - complete
    public final int remaining() {
        if (mBuffer != null) {
            return mBuffer.remaining();
        } else {
            return limit - position;
        }
    }

    // Buffer - complete
    public final boolean hasRemaining() {
        if (mBuffer != null) {
            return mBuffer.hasRemaining();
        } else {
            return position < limit;
        }
    }

    public abstract boolean hasArray();

    public abstract boolean isDirect();

    /*
     * End complete Buffer methods.
     */

    protected long newOffset() {
        return newOffset(position);
    }

    /**
     * Byte offset in the file of a unit index. The product is taken as long, so a large position
     * does not wrap around in int. Example: mOffset 100, unitSize 4, position 3 gives 112.
     */
    protected long newOffset(int newPosition) {
        return mOffset + (newPosition * BigInteger.valueOf(unitSize).longValue());
    }

    protected int newCapacity() {
        return limit() - position();
    }

    /**
     * Valid only on a byte buffer (unitSize 1). Counts the whole newUnitSize units left, rounding
     * down: 10 remaining bytes with newUnitSize 4 gives 2.
     */
    protected int newCapacity(int newUnitSize) {
        if (unitSize != 1) {
            throw new IllegalStateException();
        }
        return (limit() - position()) / newUnitSize;
    }

    public abstract Buffer getBuffer();

    public boolean isReadOnly() {
        if (mBuffer != null) {
            return mBuffer.isReadOnly();
        } else {
            return readOnly;
        }
    }

}
