/*
 * Gives FloatBuffer behavior in two modes picked by the constructor: delegating to a wrapped
 * java.nio FloatBuffer stored in buffer, or, with buffer null, accessing floats through the
 * FileBackedBuffer helpers over an EncryptedRandomAccessFile. Single values use
 * prepareOrReadSingle and bulk transfers use a float view of prepareOrRead's ByteBuffer, with each
 * file-mode write finished by finishWrite. Absolute access is the relative call wrapped in a save
 * and restore of position, and equality and ordering loop over that absolute get.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FloatBufferWrapper extends FileBackedBuffer implements Comparable<FloatBufferWrapper> {

	FloatBufferWrapper(FloatBuffer buf) {
		super(buf);
		buffer = buf;
	}
	
	FloatBufferWrapper(EncryptedRandomAccessFile raf, long offset, int capacity, boolean readOnly, ByteOrder order) {
		// 4 matches the byte size of a float; buffer is left null, so file mode is used.
		super(4, raf, offset, capacity, readOnly, order);
	}
	
	private FloatBuffer buffer;

	@Override
	public FloatBuffer getBuffer() {
		return buffer;
	}
	
	public static FloatBufferWrapper allocate(int capacity) {
		return new FloatBufferWrapper(FloatBuffer.allocate(capacity));
	}
	
	public static FloatBufferWrapper wrap(float[] array, int start, int len) {
		return new FloatBufferWrapper(FloatBuffer.wrap(array, start, len));
	}

	public static FloatBufferWrapper wrap(float[] array) {
		return new FloatBufferWrapper(FloatBuffer.wrap(array));
	}


	public FloatBufferWrapper slice() {
		return buffer != null ? new FloatBufferWrapper(buffer.slice()) : new FloatBufferWrapper(file, newOffset(), newCapacity(), readOnly, order);
	}

	public FloatBufferWrapper duplicate() {
		return buffer != null ? new FloatBufferWrapper(buffer.duplicate()) : (FloatBufferWrapper) new FloatBufferWrapper(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}

	public FloatBufferWrapper asReadOnlyBuffer() {
		// Same file, offset and capacity, but readOnly forced true; the new wrapper is then set
		// from this through setFrom.
		return buffer != null ? new FloatBufferWrapper(buffer.asReadOnlyBuffer()) : (FloatBufferWrapper) new FloatBufferWrapper(file, mOffset, capacity(), true, order).setFrom(this);
	}

	public float get() {
		return buffer != null ? buffer.get() : prepareOrReadSingle(false).getFloat();
	}

	public FloatBufferWrapper put(float f) {
		if(buffer != null) buffer.put(f);
		else finishWrite(prepareOrReadSingle(true).putFloat(f));
		return this;
	}

	public float get(int index) {
		if(buffer != null) return buffer.get(index);
		// Position is restored in finally, so get(index) leaves it unchanged even when reading
		// fails.
		int r_pos = position();
		try {
			position(index);
			return get();
		} finally {
			position(r_pos);
		}
	}

	public FloatBufferWrapper put(int index, float f) {
		if(buffer != null) {
			buffer.put(index, f);
		} else {
			int r_pos = position();
			try {
				position(index);
				return put(f);
			} finally {
				position(r_pos);
			}
		}
		return this;
	}
	
	public FloatBufferWrapper get(float[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		// prepareOrRead gets dst.length, offset and length; its ByteBuffer is read as floats into
		// dst from offset onward.
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		b.asFloatBuffer().get(dst, offset, length);
		return this;
	}

	public FloatBufferWrapper get(float[] dst) {
		if(buffer != null) buffer.get(dst);
		else get(dst, 0, dst.length);
		return this;
	}


	public FloatBufferWrapper put(FloatBufferWrapper src) {
		if(src.buffer != null) {
			if(buffer != null) buffer.put(src.buffer);
			else {
				// Wrapped source, file-mode target: room for src.remaining() floats is prepared
				// for writing, filled from the source, then passed to finishWrite.
				int s = src.remaining();
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asFloatBuffer().put(src.buffer);
				finishWrite(b);
			}
		} else {
			int s = src.remaining();
			if(buffer != null) 
				buffer.put(src.prepareOrRead(s, 0, s, false).asFloatBuffer());
			else {
				// Both sides in file mode: the source's floats come from its own prepareOrRead
				// with write false.
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asFloatBuffer().put(src.prepareOrRead(s, 0, s, false).asFloatBuffer());
				finishWrite(b);
			}
		}
		
		return this;
	}

	public FloatBufferWrapper put(float[] src, int offset, int length) {
		if(buffer != null) {
			buffer.put(src, offset, length);
		} else {
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			b.asFloatBuffer().put(src, offset, length);
			finishWrite(b);
		}
		
		return this;
	}

	public FloatBufferWrapper put(float[] src) {
		if(buffer != null) buffer.put(src);
		else put(src, 0, src.length);
		return this;
	}

	public boolean hasArray() {
		// No backing array in file mode; array and arrayOffset throw UnsupportedOperationException
		// there, and isDirect returns true.
		return buffer != null ? buffer.hasArray() : false;
	}

	final public float[] array() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.array();
	}

	final public int arrayOffset() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.arrayOffset();
	}

	public FloatBufferWrapper compact() {
		if(buffer != null) buffer.compact();
		else doCompact();
		return this;
	}

	public boolean isDirect() {
		return buffer != null ? buffer.isDirect() : true;
	}

	public String toString() {
		// File mode gives a status line of capacity, position and limit, not the contents.
		return buffer != null ? buffer.toString() : "java.nio.FloatBuffer, status: capacity=" + capacity() + " position=" + position()
				+ " limit=" + limit();
	}
	
	/**
	 * The file path takes java.nio's hash of the elements from limit back to position, each cut to
	 * an int (0.0f and -0.0f both give 0), so it matches a wrapped buffer that is equal.
	 */
	public int hashCode() {
		if(buffer != null) return buffer.hashCode();
		int h = 1;
		int p = position();
		for (int i = limit() - 1; i >= p; i--)
			h = 31 * h + (int) get(i);
		return h;
	}

	public boolean equals(Object ob) {
		if (!(ob instanceof FloatBufferWrapper))
			return false;
		FloatBufferWrapper that = (FloatBufferWrapper) ob;
		if (this.remaining() != that.remaining())
			return false;
		int p = this.position();
		// Walks both buffers from limit down to position; NaN equals NaN here, and 0.0f equals
		// -0.0f through ==.
		for (int i = this.limit() - 1, j = that.limit() - 1; i >= p; i--, j--)
			if (!equals(this.get(i), that.get(j)))
				return false;
		return true;
	}

	private static boolean equals(float x, float y) {
		return (x == y) || ((x != x) && (y != y));
	}

	public int compareTo(FloatBufferWrapper that) {
		// Compares the common prefix, then returns the remaining difference: [1,2] against [1,3]
		// gives -1, and [1,2] against [1,2,4,5] gives -2.
		int n = this.position() + Math.min(this.remaining(), that.remaining());
		for (int i = this.position(), j = that.position(); i < n; i++, j++) {
			int cp = compare(this.get(i), that.get(j));
			if (cp != 0)
				return cp;
		}
		return this.remaining() - that.remaining();
	}

	// two NaNs count as equal; otherwise differing values are ordered by Float.compare
	private static int compare(float x, float y) {
		// Float.compare is reached only when the values differ and are not both NaN; NaN against
		// 1.0f gives 1, and 0.0f against -0.0f gives 0 since they are ==.
		if (x != y && (x == x || y == y))
			return Float.compare(x, y) < 0 ? -1 : 1;
		return 0;
	}

	final public ByteOrder order() {
		return buffer != null ? buffer.order() : order;
	}
}
