/*
 * Presents an IntBuffer-style API over either a heap java.nio IntBuffer or a region of an
 * EncryptedRandomAccessFile holding 4-byte elements. The buffer field selects the mode. When it is
 * set, each call forwards to it. When it is null, the FileBackedBuffer base hands out ByteBuffers
 * through prepareOrReadSingle or prepareOrRead, the ints are read or written through those, and
 * writes end with finishWrite. Indexed accessors reuse the relative ones by moving the position
 * and putting it back afterward.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class IntBufferView extends FileBackedBuffer implements Comparable<IntBufferView> {

	
	/**
	 * Heap delegate; null marks a file-backed view, and every method branches on it.
	 */
	private IntBuffer buffer;
	
	IntBufferView(IntBuffer impl) {
		super(impl);
		buffer = impl;
	}
	
	/**
	 * File-backed constructor: gives the base an element width of 4 bytes and leaves buffer null.
	 */
	IntBufferView(EncryptedRandomAccessFile file, long offset, int capacity, boolean readOnly, ByteOrder order) {
		super(4, file, offset, capacity, readOnly, order);
		
	}

	@Override
	public IntBuffer getBuffer() {
		return buffer;
	}

	public static IntBufferView allocate(int capacity) {
		return new IntBufferView(IntBuffer.allocate(capacity));
	}
	
	public static IntBufferView wrap(int[] array, int start, int capacity) {
		return new IntBufferView(IntBuffer.wrap(array, start, capacity));
	}
	
	public static IntBufferView wrap(int[] array) {
		return new IntBufferView(IntBuffer.wrap(array));
	}
	
	/**
	 * A file-backed slice is a new view on the same file at newOffset() with newCapacity()
	 * elements, and unlike duplicate it is not passed through setFrom.
	 */
	public IntBufferView slice() {
		if(buffer != null)
			return new IntBufferView(buffer.slice());
		return new IntBufferView(file, newOffset(), newCapacity(), readOnly, order);
	}
	
	public IntBufferView duplicate() {
		if(buffer != null)
			return new IntBufferView(buffer.duplicate());
		// Same file, offset and capacity as this view; setFrom(this) is applied to the copy and
		// its result is cast back to this type.
		return (IntBufferView)new IntBufferView(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}
	
	
	public IntBufferView asReadOnlyBuffer() {
		if(buffer != null)
			return new IntBufferView(buffer.asReadOnlyBuffer());
		// Same region as this view, with the readOnly flag forced to true whatever this view's
		// flag is.
		return (IntBufferView)new IntBufferView(file, mOffset, capacity(), true, order).setFrom(this);
	}
	
	
	public int get() {
		if(buffer != null)
			return buffer.get();
		// Reads from the ByteBuffer returned for a single read (write flag false).
		ByteBuffer b = this.prepareOrReadSingle(false);
		return b.getInt();
	}

	public IntBufferView put(int i) {
		if(buffer != null)
			buffer.put(i);
		else
			finishWrite(prepareOrReadSingle(true).putInt(i));
		return this;
	}

	public int get(int index) {
		if(buffer != null)
			return buffer.get(index);
		int oldPos = position();
		try {
			// Moves to index so the relative get() reads there; finally restores the caller's
			// position even if the read throws.
			position(index);
			return get();
		} finally {
			position(oldPos);
		}
	}

	public IntBufferView put(int index, int i) {
		if(buffer != null) {
			buffer.put(index, i);
			return this;
		}
		int oldPos = position();
		try {
			// Same position trick as get(int): the relative put writes at index, and the old
			// position comes back in finally.
			position(index);
			return put(i);
		} finally {
			position(oldPos);
		}
	}

	public IntBufferView get(int[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		// Passes the array length with offset and length; the returned ByteBuffer is viewed as
		// ints and length of them land in dst from offset.
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		IntBuffer ib = b.asIntBuffer();
		ib.get(dst, offset, length);
		return this;
	}

	public IntBufferView get(int[] dst) {
		if(buffer != null) {
			buffer.get(dst);
			return this;
		}
		return get(dst, 0, dst.length);
	}

	/**
	 * Four cases by which side is heap-backed; a file-backed side is prepared for src.remaining()
	 * ints with offset 0, as if copying an array of that length.
	 */
	public IntBufferView put(IntBufferView src) {
		if(src.buffer != null) {
			if(buffer != null)
				buffer.put(src.buffer);
			else {
				int rem = src.remaining();
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asIntBuffer().put(src.buffer);
				// finishWrite runs only once every int from src is in the prepared buffer.
				finishWrite(dst);
			}
		}else {
			int rem = src.remaining();
			if(buffer != null)
				buffer.put(src.prepareOrRead(rem, 0, rem, false).asIntBuffer());
			else {
				ByteBuffer dst = prepareOrRead(rem, 0, rem, true);
				dst.asIntBuffer().put(src.prepareOrRead(rem, 0, rem, false).asIntBuffer());
				finishWrite(dst);
			}
		}
		return this;
	}

	public IntBufferView put(int[] src, int offset, int length) {
		if(buffer != null)
			buffer.put(src, offset, length);
		else {
			// Prepared for writing with the array's bounds; finishWrite follows once the ints are
			// copied in.
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			IntBuffer ib = b.asIntBuffer();
			ib.put(src, offset, length);
			finishWrite(b);
		}
		return this;
	}

	/**
	 * The file-backed branch returns straight from put(src, 0, src.length); only the heap branch
	 * reaches the final return.
	 */
	public IntBufferView put(int[] src) {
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
		// A file-backed view has no backing int array, so array() and arrayOffset() throw for it.
		return false;
	}

	@Override
	public final int[] array() {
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

	public IntBufferView compact() {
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
		return "java.nio.IntBuffer, status: capacity=" + capacity() + 
				" position=" + position() + " limit=" + limit();
	}

	@Override
	public int hashCode() {
		if(buffer != null)
			return buffer.hashCode();
		// java.nio's hash of the remaining elements, from limit back to position, so an equal
		// heap view hashes the same. The hash still changes whenever the position moves.
		int h = 1;
        int p = position();
        for (int i = limit() - 1; i >= p; i--)
            h = 31 * h + get(i);
        return h;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof IntBufferView))
			return false;
		IntBufferView other = (IntBufferView)obj;
		// Views with different remaining counts are unequal; otherwise the remaining elements are
		// compared pairwise from each position through get(int), so either mode can meet the
		// other.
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
	public int compareTo(IntBufferView o) {
		// n is the exclusive end, in this view's indexes, of the common prefix. Example: this has
		// [1,2,3] remaining and o has [1,2]; both pairs match, so the result is 3 - 2 = 1.
		int n = this.position() + Math.min(this.remaining(), o.remaining());
        int i = this.position(), j = o.position();
        for (; i < n; i++, j++) {
            int v1 = this.get(i);
            int v2 = o.get(j);
            if (v1 != v2)
                return (v1 < v2 ? -1 : 1);
        }
        return this.remaining() - o.remaining();
	}
	
	public final ByteOrder order() {
		if(buffer != null)
			return buffer.order();
		// File-backed views return the order given at construction.
		return order;
	}

}
