/*
 * Provides a ShortBuffer-style API over either a heap java.nio ShortBuffer or an
 * EncryptedRandomAccessFile region of 2-byte elements. The buffer field decides the path. When it
 * is set, calls go straight to it. When it is null, ByteBuffers come from the FileBackedBuffer
 * base through prepareOrReadSingle or prepareOrRead, shorts are moved through them, and each write
 * ends with finishWrite. Absolute accessors borrow the relative ones by shifting the position and
 * restoring it.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class ShortBufferView extends FileBackedBuffer implements Comparable<ShortBufferView> {

	
	/**
	 * Heap delegate; when null the view works on the file and every method takes its file path.
	 */
	private ShortBuffer buffer;
	
	ShortBufferView(ShortBuffer impl) {
		super(impl);
		buffer = impl;
	}
	
	/**
	 * Hands the base an element width of 2 bytes and leaves buffer null.
	 */
	ShortBufferView(EncryptedRandomAccessFile file, long offset, int capacity, boolean readOnly, ByteOrder order) {
		super(2, file, offset, capacity, readOnly, order);
		
	}

	@Override
	public ShortBuffer getBuffer() {
		return buffer;
	}

	public static ShortBufferView allocate(int capacity) {
		return new ShortBufferView(ShortBuffer.allocate(capacity));
	}
	
	public static ShortBufferView wrap(short[] array, int start, int capacity) {
		return new ShortBufferView(ShortBuffer.wrap(array, start, capacity));
	}
	
	public static ShortBufferView wrap(short[] array) {
		return new ShortBufferView(ShortBuffer.wrap(array));
	}
	
	public ShortBufferView slice() {
		if(buffer != null)
			return new ShortBufferView(buffer.slice());
		// A fresh view on the same file at newOffset() with newCapacity() elements; setFrom is not
		// applied, unlike duplicate.
		return new ShortBufferView(file, newOffset(), newCapacity(), readOnly, order);
	}
	
	public ShortBufferView duplicate() {
		if(buffer != null)
			return new ShortBufferView(buffer.duplicate());
		// Same file, offset and capacity; setFrom(this) runs on the copy and the result is cast
		// back.
		return (ShortBufferView) new ShortBufferView(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}
	
	
	public ShortBufferView asReadOnlyBuffer() {
		if(buffer != null)
			return new ShortBufferView(buffer.asReadOnlyBuffer());
		// Same region, but the copy's readOnly flag is always true.
		return (ShortBufferView) new ShortBufferView(file, mOffset, capacity(), true, order).setFrom(this);
	}
	
	
	public short get() {
		if(buffer != null)
			return buffer.get();
		ByteBuffer b = this.prepareOrReadSingle(false);
		// Reads the short from the ByteBuffer prepared for a read.
		return b.getShort();
	}

	public ShortBufferView put(short i) {
		if(buffer != null)
			buffer.put(i);
		else
			finishWrite(prepareOrReadSingle(true).putShort(i));
		return this;
	}

	public short get(int index) {
		if(buffer != null)
			return buffer.get(index);
		int oldPos = position();
		try {
			// Sets position to index so get() reads there; the finally block brings back the
			// caller's position even on failure.
			position(index);
			return get();
		} finally {
			position(oldPos);
		}
	}

	public ShortBufferView put(int index, short i) {
		if(buffer != null) {
			buffer.put(index, i);
			return this;
		}
		int oldPos = position();
		try {
			// The relative put writes at index; the old position returns in finally.
			position(index);
			return put(i);
		} finally {
			position(oldPos);
		}
	}

	public ShortBufferView get(short[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		// prepareOrRead gets the array length, offset and length; the ByteBuffer is viewed as
		// shorts and length of them go into dst from offset.
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		ShortBuffer ib = b.asShortBuffer();
		ib.get(dst, offset, length);
		return this;
	}

	public ShortBufferView get(short[] dst) {
		if(buffer != null) {
			buffer.get(dst);
			return this;
		}
		return get(dst, 0, dst.length);
	}

	/**
	 * Four combinations of heap and file sides; a file side is prepared for src.remaining() shorts
	 * from offset 0, as for an array of that length.
	 */
	public ShortBufferView put(ShortBufferView src) {
		if(src.buffer != null) {
			if(buffer != null)
				buffer.put(src.buffer);
			else {
				int rem = src.remaining();
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asShortBuffer().put(src.buffer);
				// finishWrite comes after the full copy from src.
				finishWrite(dst);
			}
		}else {
			int rem = src.remaining();
			if(buffer != null)
				buffer.put(src.prepareOrRead(rem, 0, rem, false).asShortBuffer());
			else {
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asShortBuffer().put(src.prepareOrRead(rem, 0, rem, false).asShortBuffer());
				finishWrite(dst);
			}
		}
		return this;
	}

	public ShortBufferView put(short[] src, int offset, int length) {
		if(buffer != null)
			buffer.put(src, offset, length);
		else {
			// Prepared with the array's bounds for writing, filled through a short view, then
			// passed to finishWrite.
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			ShortBuffer ib = b.asShortBuffer();
			ib.put(src, offset, length);
			finishWrite(b);
		}
		return this;
	}

	/**
	 * The file path returns the bounded put's result; only the heap path reaches the last return.
	 */
	public ShortBufferView put(short[] src) {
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
		// With no short array behind a file-backed view, array() and arrayOffset() throw for it.
		return false;
	}

	@Override
	public final short[] array() {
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

	public ShortBufferView compact() {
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
		// File-backed views report themselves as direct.
		return true;
	}

	@Override
	public String toString() {
		if(buffer != null)
			return buffer.toString();
		return "java.nio.ShortBuffer, status: capacity=" + capacity() + 
				" position=" + position() + " limit=" + limit();
	}

	@Override
	public int hashCode() {
		if(buffer != null)
			return buffer.hashCode();
		// java.nio's hash of the remaining elements, from limit back to position, each short
		// sign-extended, so an equal heap view hashes the same. The hash changes whenever the
		// position moves.
		int h = 1;
        int p = position();
        for (int i = limit() - 1; i >= p; i--)
            h = 31 * h + get(i);
        return h;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ShortBufferView))
			return false;
		ShortBufferView other = (ShortBufferView)obj;
		// Different remaining counts mean unequal; otherwise each remaining pair from the two
		// positions is compared via get(int), which works in both modes.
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
	public int compareTo(ShortBufferView o) {
		// n ends the common prefix in this view's indexes. Shorts compare as signed: (short)0x8000
		// is -32768, so it sorts below 1 and the result is -1.
		int n = this.position() + Math.min(this.remaining(), o.remaining());
        int i = this.position(), j = o.position();
        for (; i < n; i++, j++) {
            short v1 = this.get(i);
            short v2 = o.get(j);
            if (v1 != v2)
                return (v1 < v2 ? -1 : 1);
        }
        // A matching prefix leaves the difference of remaining counts, so the shorter view sorts
        // first.
        return this.remaining() - o.remaining();
	}
	
	public final ByteOrder order() {
		if(buffer != null)
			return buffer.order();
		// Returns the order fixed at construction for file-backed views.
		return order;
	}

}
