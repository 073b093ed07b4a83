/*
 * Presents a java.nio.ByteBuffer-style API over one of two backings: a wrapped ByteBuffer, which
 * calls are forwarded to, or a byte window of an EncryptedRandomAccessFile whose position, limit
 * and mark FileBackedBuffer keeps. A null buffer field selects the file mode, and the methods test
 * it throughout. There, a relative get asks prepareOrRead or prepareOrReadSingle for the bytes at
 * the current position, which reads them and advances the position. A relative put fills the array
 * returned by the write variant and hands it to finishWrite, which stores it at that position's
 * file offset and only then advances. Absolute forms move the position, call the relative form and
 * restore it in a finally block, and slices, duplicates and typed views share the same file.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferWrapper extends FileBackedBuffer implements Comparable<ByteBufferWrapper> {

    /**
     * Null in file mode, since the file constructor never assigns it; the wrapping constructor
     * stores its argument both here and in the superclass, so Buffer state such as position and
     * limit then lives in that ByteBuffer.
     */
    private ByteBuffer buffer;

    /**
     * The superclass sets capacity and unitSize to -1 in this mode; its state methods read the
     * wrapped buffer instead.
     */
    public ByteBufferWrapper(ByteBuffer bufferToWrap) {
        super(bufferToWrap);
		buffer = bufferToWrap;
	}

    /**
     * File mode with a unit size of one byte: newCapacity bytes start at byte offset offset, with
     * position 0, limit equal to capacity and no mark; a negative capacity throws
     * IllegalArgumentException.
     */
    ByteBufferWrapper(EncryptedRandomAccessFile file, long offset, int
            newCapacity, boolean readOnly, ByteOrder order) {
        super(1, file, offset, newCapacity, readOnly, order);
    }
    
    @Override
    public ByteBuffer getBuffer() {
    	return buffer;
    }

    public static ByteBufferWrapper allocate(int capacity) {
        return new ByteBufferWrapper(ByteBuffer.allocate(capacity));
    }

    public static ByteBufferWrapper allocateDirect(int capacity) {
        return new ByteBufferWrapper(ByteBuffer.allocateDirect(capacity));
    }

    public static ByteBufferWrapper wrap(byte[] array, int start, int length) {
        return new ByteBufferWrapper(ByteBuffer.wrap(array, start, length));
    }

    public static ByteBufferWrapper wrap(byte[] array) {
        return new ByteBufferWrapper(ByteBuffer.wrap(array));
    }

    public ByteBufferWrapper slice() {
        if (buffer != null) {
            return new ByteBufferWrapper(buffer.slice());
        } else {
            // The slice starts at the file offset of the current position and holds the remaining
            // bytes from position 0; for example offset 100, position 10 and limit 30 give offset
            // 110 and capacity 20.
            return new ByteBufferWrapper(file, newOffset(), newCapacity(), readOnly, order);
        }
    }

    public ByteBufferWrapper duplicate() {
        if (buffer != null) {
            return new ByteBufferWrapper(buffer.duplicate());
        } else {
            // Same window, then setFrom copies limit, position and mark, so the copy starts in the
            // same state but moves independently; the cast is needed because setFrom returns
            // FileBackedBuffer.
            return (ByteBufferWrapper) new ByteBufferWrapper(file,
            		mOffset, capacity(), readOnly, order).setFrom(this);
        }
    }

    public ByteBufferWrapper asReadOnlyBuffer() {
        if (buffer != null) {
            return new ByteBufferWrapper(buffer.asReadOnlyBuffer());
        } else {
            // Like duplicate but read-only, so any later put fails in prepareOrRead with
            // ReadOnlyBufferException before the file is touched.
            return (ByteBufferWrapper) new ByteBufferWrapper(file, mOffset,
                    capacity(), true, order).setFrom(this);
        }
    }



    public byte get() {
        if (buffer != null) {
            return buffer.get();
        } else {
            // Reads one byte at the current position and advances it by one; at the limit this
            // throws BufferUnderflowException.
            return prepareOrReadSingle(false).get();
        }
    }

    public ByteBufferWrapper put(byte b) {
        if (buffer != null) {
            buffer.put(b);
        } else {
            // The write variant checks room and read-only state and returns a zero-filled one-byte
            // buffer without moving the position; finishWrite stores it at the current position
            // and only then advances.
            ByteBuffer preparedBuffer = prepareOrReadSingle(true);
            finishWrite(preparedBuffer.put(b));
        }
        return this;
    }

    public byte get(int index) {
        if (buffer != null) {
            return buffer.get(index);
        } else {
            // The finally block restores the position even when the read underflows; an index
            // beyond the limit fails in position() with IllegalArgumentException, and an index
            // equal to the limit underflows.
            int oldPosition = position();
            try {
                position(index);
                return get();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper put(int index, byte b) {
        if (buffer != null) {
            buffer.put(index, b);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return put(b);
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper get(byte[] dst, int offset, int length) {
        if (buffer != null) {
            buffer.get(dst, offset, length);
            return this;
        } else {
            // Reads length bytes starting at the current position and advances by length; the
            // returned buffer holds exactly those bytes from index 0, which are copied into dst
            // starting at offset.
            ByteBuffer preparedBuffer = prepareOrRead(dst.length, offset, length, false);
            preparedBuffer.get(dst, offset, length);
            return this;
        }
    }

    public ByteBufferWrapper get(byte[] dst) {
        if (buffer != null) {
            buffer.get(dst);
        } else {
            get(dst, 0, dst.length);
        }
        return this;
    }

    public ByteBufferWrapper put(ByteBufferWrapper src) {
        if (src.buffer != null) {
            if (buffer != null) {
                buffer.put(src.buffer);
            } else {
                // Our room for all of src's remaining bytes is checked first; putting src.buffer
                // then drains it to its limit, and finishWrite writes the bytes and advances our
                // position by the same count.
                int remaining = src.remaining();
                ByteBuffer preparedBuffer = prepareOrRead(remaining, 0,
                        remaining, true);
                preparedBuffer = preparedBuffer.put(src.buffer);
                finishWrite(preparedBuffer);
            }
        } else {
            
            // Reading src through prepareOrRead advances src's position by remaining, leaving it
            // at its limit as a full transfer does.
            int remaining = src.remaining();
            if (buffer != null) {
            	buffer.put(src.prepareOrRead(remaining, 0,
                        remaining, false));
            } else {
            	// Our write buffer is prepared before src is read, so a target without room throws
            	// BufferOverflowException while src's position is still unchanged.
            	ByteBuffer ourBuffer = prepareOrRead(remaining, 0,
                        remaining, true);
            	ByteBuffer theirBuffer = src.prepareOrRead(remaining, 0,
                        remaining, false);
            	ourBuffer = ourBuffer.put(theirBuffer);
                finishWrite(ourBuffer);
                
            }
        }
        return this;
    }

    public ByteBufferWrapper put(byte[] src, int offset, int length) {
        if (buffer != null) {
            buffer.put(src, offset, length);
        } else {
            // Overflow is checked for length bytes from the current position; src[offset, offset +
            // length) is then written as one block and the position advances by length.
            ByteBuffer preparedBuffer = prepareOrRead(src.length, offset, length, true);
            finishWrite(preparedBuffer.put(src, offset, length));
        }
        return this;
    }

    public ByteBufferWrapper put(byte[] src) {
        if (buffer != null) {
            buffer.put(src);
        } else {
            put(src, 0, src.length);
        }
        return this;
    }



    /*
     * Begin Buffer Methods that need to be wrapped
     */

    @Override
	public boolean hasArray() {
		if (buffer != null) {
			return buffer.hasArray();
		} else {
			// No backing array exists in file mode, so array() and arrayOffset() throw
			// UnsupportedOperationException.
			return false;
		}
	}

	@Override
	public final byte[] array() {
		if (buffer == null) {
			throw new UnsupportedOperationException();
		}
		return buffer.array();
	}

	@Override
	public final int arrayOffset() {
		if (buffer == null) {
			throw new UnsupportedOperationException();
		}
		return buffer.arrayOffset();
	}

	public ByteBufferWrapper compact() {
        if (buffer != null) {
            buffer.compact();
        } else {
            // Reads the remaining bytes, clears, rewrites them at the window start and leaves
            // position at their count, limit at capacity and no mark; position 6, limit 10 and
            // capacity 16 copy bytes 6 to 9 into 0 to 3 and end with position 4 and limit 16. A
            // read-only buffer throws ReadOnlyBufferException.
            doCompact();
        }
        return this;
    }

    @Override
	public boolean isDirect() {
		if (buffer != null) {
			return buffer.isDirect();
		} else {
			// File-backed buffers always report themselves as direct.
			return true;
		}
	}

	@Override
	public String toString() {
		if (buffer != null) {
			return buffer.toString();
		} else {
			// Reports only the window's state; no bytes are read from the file.
			return "java.nio.ByteBuffer, status: capacity=" + capacity()
					+ " position=" + position() + " limit=" + limit();
		}
	}

	@Override
	public int hashCode() {
		if (buffer != null) {
			return buffer.hashCode();
		} else {
			// The file-mode hash is java.nio's, over the signed bytes from limit back to position,
			// so an equal wrapped buffer hashes the same. It changes when position moves or the
			// data changes; remaining bytes 5 and -3 give 31 * (31 - 3) + 5 = 873. Each byte is a
			// separate file read.
			int value = 1;
			for (int i = limit() - 1; i >= position(); i--) {
				value = 31 * value + get(i);
			}
			return value;
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only the remaining bytes, through absolute gets that leave both positions
		// unchanged, so a wrapped buffer and a file-backed one with the same remaining content are
		// equal; byte order and read-only state are ignored. Equal remaining counts keep p2 below
		// buf's limit.
		if (!(obj instanceof ByteBufferWrapper)) {
			return false;
		}
		ByteBufferWrapper buf = (ByteBufferWrapper) obj;
		if (remaining() != buf.remaining()) {
			return false;
		}
		int p1 = position();
		int p2 = buf.position();
		boolean equalSoFar = true;
		while (equalSoFar && p1 < limit()) {
			equalSoFar = get(p1++) == buf.get(p2++);
		}
		return equalSoFar;
	}

	@Override
	public int compareTo(ByteBufferWrapper that) {
        // Orders lexicographically over the shorter remaining span by signed byte value, then by
        // remaining count; remaining bytes 1, 2 against 1, 2, 0 match for two bytes and give 2 - 3
        // = -1, and byte -128 sorts before 1.
        int n = remaining() < that.remaining() ? remaining() : that.remaining();
        int i = position(), j = that.position();
        for (int k = n; k > 0; k--, i++, j++) {
            byte b1 = get(i);
            byte b2 = that.get(j);
            if (b1 != b2)
                return b1 < b2 ? -1 : +1;
        }
        return remaining() - that.remaining();

    }

    /*
     * End buffer methods that need to be wrapped
     */


    public final ByteOrder order() {
        // In file mode the stored order is applied by prepareOrRead to each buffer it returns, so
        // it governs every later multi-byte read and write.
        if (buffer != null) {
            return buffer.order();
        } else {
            return order;
        }
    }

    public final ByteBufferWrapper order(ByteOrder newOrder) {
        if (buffer != null) {
            buffer.order(newOrder);
        } else {
            // Views already created keep the order they were given; only this buffer's later calls
            // see the change.
            order = newOrder;
        }
        return this;
    }

    public char getChar() {
        if (buffer != null) {
            return buffer.getChar();
        } else {
            // Needs two bytes before the limit or throws BufferUnderflowException; the position
            // then advances by two.
            return prepareOrReadSingle(2, false).getChar();
        }
    }

    public ByteBufferWrapper putChar(char value) {
        if (buffer != null) {
            buffer.putChar(value);
        } else {
            ByteBuffer preparedBuffer = prepareOrReadSingle(2, true);
            finishWrite(preparedBuffer.putChar(value));
        }
        return this;
    }

    public char getChar(int index) {
        if (buffer != null) {
            return buffer.getChar(index);
        } else {
            // The index counts bytes, since this buffer's unit size is one.
            int oldPosition = position();
            try {
                position(index);
                return getChar();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putChar(int index, char value) {
        if (buffer != null) {
            buffer.putChar(index, value);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return putChar(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public CharBufferWrapper asCharBuffer() {
        if (buffer != null) {
            return new CharBufferWrapper(buffer.asCharBuffer());
        } else {
            // The view starts at the current position's file offset and holds remaining / 2 chars
            // rounded down, so 7 remaining bytes give 3 chars and the last byte stays outside;
            // newCapacity(2) accepts only a unit size of one, which the file constructor sets. It
            // takes this buffer's read-only flag and order as of this call.
            return new CharBufferWrapper(file, newOffset(), newCapacity(2),
                    readOnly, order);
        }
    }

    public short getShort() {
        if (buffer != null) {
            return buffer.getShort();
        } else {
            return prepareOrReadSingle(2, false).getShort();
        }
    }

    public ByteBufferWrapper putShort(short value) {
        if (buffer != null) {
            buffer.putShort(value);
        } else {
            // Room for two bytes is checked before anything is written.
            ByteBuffer preparedBuffer = prepareOrReadSingle(2, true);
            finishWrite(preparedBuffer.putShort(value));
        }
        return this;
    }

    public short getShort(int index) {
        if (buffer != null) {
            return buffer.getShort(index);
        } else {
            int oldPosition = position();
            try {
                position(index);
                return getShort();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putShort(int index, short value) {
        if (buffer != null) {
            buffer.putShort(index, value);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return putShort(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public ShortBufferView asShortBuffer() {
        if (buffer != null) {
            return new ShortBufferView(buffer.asShortBuffer());
        } else {
            // Same layout as asCharBuffer, counting remaining / 2 shorts.
            return new ShortBufferView(file, newOffset(), newCapacity(2),
                    readOnly, order);
        }
    }

    public int getInt() {
        if (buffer != null) {
            return buffer.getInt();
        } else {
            // The four bytes are decoded in the current order: bytes 01 00 00 00 read as 1
            // little-endian and 16777216 big-endian.
            return prepareOrReadSingle(4, false).getInt();
        }
    }

    public ByteBufferWrapper putInt(int value) {
        if (buffer != null) {
            buffer.putInt(value);
        } else {
            ByteBuffer preparedBuffer = prepareOrReadSingle(4, true);
            finishWrite(preparedBuffer.putInt(value));
        }
        return this;
    }

    public int getInt(int index) {
        if (buffer != null) {
            return buffer.getInt(index);
        } else {
            int oldPosition = position();
            try {
                position(index);
                return getInt();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putInt(int index, int value) {
        if (buffer != null) {
            buffer.putInt(index, value);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return putInt(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public IntBufferView asIntBuffer() {
        if (buffer != null) {
            return new IntBufferView(buffer.asIntBuffer());
        } else {
            // Holds remaining / 4 ints; a trailing 1 to 3 bytes stay outside the view.
            return new IntBufferView(file, newOffset(), newCapacity(4),
                    readOnly, order);
        }
    }

    public long getLong() {
        if (buffer != null) {
            return buffer.getLong();
        } else {
            // Needs eight bytes before the limit and advances the position by eight.
            return prepareOrReadSingle(8, false).getLong();
        }
    }

    public ByteBufferWrapper putLong(long value) {
        if (buffer != null) {
            buffer.putLong(value);
        } else {
            ByteBuffer preparedBuffer = prepareOrReadSingle(8, true);
            finishWrite(preparedBuffer.putLong(value));
        }
        return this;
    }

    public long getLong(int index) {
        if (buffer != null) {
            return buffer.getLong(index);
        } else {
            int oldPosition = position();
            try {
                position(index);
                return getLong();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putLong(int index, long value) {
        if (buffer != null) {
            buffer.putLong(index, value);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return putLong(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public LongBufferView asLongBuffer() {
        if (buffer != null) {
            return new LongBufferView(buffer.asLongBuffer());
        } else {
            // Holds remaining / 8 longs from the current position.
            return new LongBufferView(file, newOffset(), newCapacity(8),
                    readOnly, order);
        }
    }

    public float getFloat() {
        if (buffer != null) {
            return buffer.getFloat();
        } else {
            return prepareOrReadSingle(4, false).getFloat();
        }
    }

    public ByteBufferWrapper putFloat(float value) {
        if (buffer != null) {
            buffer.putFloat(value);
        } else {
            // The float's four bytes are encoded in the current order into a fresh array, then
            // written, and the position advances by four.
            ByteBuffer preparedBuffer = prepareOrReadSingle(4, true);
            finishWrite(preparedBuffer.putFloat(value));
        }
        return this;
    }

    public float getFloat(int index) {
        if (buffer != null) {
            return buffer.getFloat(index);
        } else {
            int oldPosition = position();
            try {
                position(index);
                return getFloat();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putFloat(int index, float value) {
        if (buffer != null) {
            buffer.putFloat(index, value);
            return this;
        } else {
            int oldPosition = position();
            try {
                position(index);
                return putFloat(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public FloatBufferWrapper asFloatBuffer() {
        if (buffer != null) {
            return new FloatBufferWrapper(buffer.asFloatBuffer());
        } else {
            // Holds remaining / 4 floats, sharing this buffer's file, read-only flag and order as
            // of this call.
            return new FloatBufferWrapper(file, newOffset(), newCapacity(4),
                    readOnly, order);
        }
    }

    public double getDouble() {
        if (buffer != null) {
            return buffer.getDouble();
        } else {
            // Reads eight bytes from the file and advances by eight; fewer remaining throws
            // BufferUnderflowException.
            return prepareOrReadSingle(8, false).getDouble();
        }
    }

    public ByteBufferWrapper putDouble(double value) {
        if (buffer != null) {
            buffer.putDouble(value);
        } else {
            ByteBuffer preparedBuffer = prepareOrReadSingle(8, true);
            finishWrite(preparedBuffer.putDouble(value));
        }
        return this;
    }

    public double getDouble(int index) {
        if (buffer != null) {
            return buffer.getDouble(index);
        } else {
            int oldPosition = position();
            try {
                position(index);
                return getDouble();
            } finally {
                position(oldPosition);
            }
        }
    }

    public ByteBufferWrapper putDouble(int index, double value) {
        if (buffer != null) {
            buffer.putDouble(index, value);
            return this;
        } else {
            // Restoring the position in finally means an absolute put leaves the position where it
            // was, whether it wrote or threw.
            int oldPosition = position();
            try {
                position(index);
                return putDouble(value);
            } finally {
                position(oldPosition);
            }
        }
    }

    public DoubleBufferWrapper asDoubleBuffer() {
        if (buffer != null) {
            return new DoubleBufferWrapper(buffer.asDoubleBuffer());
        } else {
            // Holds remaining / 8 doubles, starting at the current position's file offset.
            return new DoubleBufferWrapper(file, newOffset(), newCapacity(8),
                    readOnly, order);
        }
    }

}
