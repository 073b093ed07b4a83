/*
 * Gives a LongBuffer-style API backed either by a heap java.nio LongBuffer or by a region of an
 * EncryptedRandomAccessFile with 8-byte elements. A non-null buffer field means every call
 * forwards to it. A null one means the FileBackedBuffer base supplies ByteBuffers via
 * prepareOrReadSingle or prepareOrRead, longs pass through them, and writes finish with
 * finishWrite. Absolute get and put move the position, call the relative form, and restore the
 * position.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

public class LongBufferView extends FileBackedBuffer implements Comparable<LongBufferView> {


	/**
	 * Null only for file-backed views; each method checks it to pick its path.
	 */
	private LongBuffer buffer;
	
	LongBufferView(LongBuffer buffer) {
		super(buffer);
		this.buffer = buffer;
	}
	
	/**
	 * Element width 8 goes to the base; buffer stays null, making this view file-backed.
	 */
	LongBufferView(EncryptedRandomAccessFile file, long offset, int capacity, boolean readOnly, ByteOrder order) {
		super(8, file, offset, capacity, readOnly, order);
		
	}

	@Override
	public LongBuffer getBuffer() {
		return buffer;
	}

	public static LongBufferView allocate(int capacity) {
		return new LongBufferView(LongBuffer.allocate(capacity));
	}
	
	public static LongBufferView wrap(long[] array, int start, int capacity) {
		return new LongBufferView(LongBuffer.wrap(array, start, capacity));
	}
	
	public static LongBufferView wrap(long[] array) {
		return new LongBufferView(LongBuffer.wrap(array));
	}
	
	public LongBufferView slice() {
		if(buffer != null)
			return new LongBufferView(buffer.slice());
		// New file view at newOffset() with newCapacity() elements; no setFrom call here, unlike
		// duplicate and asReadOnlyBuffer.
		return new LongBufferView(file, newOffset(), newCapacity(), readOnly, order);
	}
	
	public LongBufferView duplicate() {
		if(buffer != null)
			return new LongBufferView(buffer.duplicate());
		// Same file region; setFrom(this) is applied to the new view, and the cast is needed on
		// its result.
		return (LongBufferView) new LongBufferView(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}
	
	
	public LongBufferView asReadOnlyBuffer() {
		if(buffer != null)
			return new LongBufferView(buffer.asReadOnlyBuffer());
		// Copies this view's file, offset and capacity, but the readOnly flag is always true.
		return (LongBufferView) new LongBufferView(file, mOffset, capacity(), true, order).setFrom(this);
	}
	
	
	public long get() {
		if(buffer != null)
			return buffer.get();
		ByteBuffer b = this.prepareOrReadSingle(false);
		// The long is read from the ByteBuffer that prepareOrReadSingle returns for a read.
		return b.getLong();
	}

	public LongBufferView put(long i) {
		if(buffer != null)
			buffer.put(i);
		else
			finishWrite(prepareOrReadSingle(true).putLong(i));
		return this;
	}

	public long get(int index) {
		if(buffer != null)
			return buffer.get(index);
		int oldPos = position();
		try {
			// The relative get() then reads at index; finally puts the old position back even when
			// the read throws.
			position(index);
			return get();
		} finally {
			position(oldPos);
		}
	}

	public LongBufferView put(int index, long i) {
		if(buffer != null) {
			buffer.put(index, i);
			return this;
		}
		int oldPos = position();
		try {
			// The relative put writes at index, and the caller's position is restored in finally.
			position(index);
			return put(i);
		} finally {
			position(oldPos);
		}
	}

	public LongBufferView get(long[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		// The array length, offset and length are passed to prepareOrRead; length longs are then
		// taken from the ByteBuffer's long view into dst at offset.
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		LongBuffer ib = b.asLongBuffer();
		ib.get(dst, offset, length);
		return this;
	}

	public LongBufferView get(long[] dst) {
		if(buffer != null) {
			buffer.get(dst);
			return this;
		}
		return get(dst, 0, dst.length);
	}

	/**
	 * Chooses among four paths by which side is heap-backed; a file side is prepared for
	 * src.remaining() longs from offset 0.
	 */
	public LongBufferView put(LongBufferView src) {
		if(src.buffer != null) {
			if(buffer != null)
				buffer.put(src.buffer);
			else {
				int rem = src.remaining();
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asLongBuffer().put(src.buffer);
				// finishWrite follows the copy, so it sees every long from src.
				finishWrite(dst);
			}
		}else {
			int rem = src.remaining();
			if(buffer != null)
				buffer.put(src.prepareOrRead(rem, 0, rem, false).asLongBuffer());
			else {
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asLongBuffer().put(src.prepareOrRead(rem, 0, rem, false).asLongBuffer());
				finishWrite(dst);
			}
		}
		return this;
	}

	public LongBufferView put(long[] src, int offset, int length) {
		if(buffer != null)
			buffer.put(src, offset, length);
		else {
			// Prepared for writing with the array's bounds, filled through a long view, then
			// handed to finishWrite.
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			LongBuffer ib = b.asLongBuffer();
			ib.put(src, offset, length);
			finishWrite(b);
		}
		return this;
	}

	/**
	 * For a file-backed view the bounded put's return is used; the final return serves only the
	 * heap path.
	 */
	public LongBufferView put(long[] src) {
		if(buffer != null)
			buffer.put(src);
		else
			return put(src, 0, src.length);
		return this;
	}

	@Override
	public boolean hasArray() {
		if(buffer != null)
			return buffer.hasArray();
		// A file-backed view has no long array, which is also why array() and arrayOffset() throw
		// for it.
		return false;
	}

	@Override
	public final long[] array() {
		if(buffer == null)
			throw new UnsupportedOperationException();
		return buffer.array();
	}

	@Override
	public final int arrayOffset() {
		if(buffer == null)
			throw new UnsupportedOperationException();
		return buffer.arrayOffset();
	}

	public LongBufferView compact() {
		if(buffer != null)
			buffer.compact();
		else
			doCompact();
		return this;
	}

	@Override
	public boolean isDirect() {
		if(buffer != null)
			return buffer.isDirect();
		// A file-backed view reports itself as direct.
		return true;
	}

	@Override
	public String toString() {
		if(buffer != null)
			return buffer.toString();
		return "java.nio.LongBuffer, status: capacity=" + capacity() + 
				" position=" + position() + " limit=" + limit();
	}

	@Override
	public int hashCode() {
		if(buffer != null)
			return buffer.hashCode();
		// java.nio's hash of the remaining elements, from limit back to position, each cut to its
		// low 32 bits, so an equal heap view hashes the same.
		int h = 1;
        int p = position();
        for (int i = limit() - 1; i >= p; i--)
            h = 31 * h + (int)get(i);
        return h;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof LongBufferView))
			return false;
		LongBufferView other = (LongBufferView)obj;
		// Unequal remaining counts settle it; otherwise remaining elements are compared pair by
		// pair from each view's position through get(int).
		if (this.remaining() != other.remaining())
            return false;
        int p = this.position();
        int lim = this.limit();
        int q = other.position();
        boolean equal = true;
        while (equal && p < lim)
            equal = this.get(p++) == other.get(q++);
        return equal;
	}

	@Override
	public int compareTo(LongBufferView o) {
		// n bounds the shared prefix in this view's indexes. Example: this has [5,9] remaining and
		// o has [5,7,1]; at the second pair 9 > 7, so the result is 1 before any length check.
		int n = this.position() + Math.min(this.remaining(), o.remaining());
        int i = this.position(), j = o.position();
        for (; i < n; i++, j++) {
            long v1 = this.get(i);
            long v2 = o.get(j);
            if (v1 != v2)
                return (v1 < v2 ? -1 : 1);
        }
        // When the prefix matches, the shorter remaining sequence sorts first.
        return this.remaining() - o.remaining();
	}
	
	public final ByteOrder order() {
		if(buffer != null)
			return buffer.order();
		// File-backed views keep the order set at construction.
		return order;
	}

}
