/*
 * Mirrors DoubleBuffer in two modes. In one, a wrapped java.nio DoubleBuffer is held in buffer and
 * calls are delegated to it. In the other, buffer is null and doubles are read and written through
 * the FileBackedBuffer helpers over an EncryptedRandomAccessFile, with each file-mode write
 * filling a ByteBuffer from prepareOrReadSingle or prepareOrRead and then handing it to
 * finishWrite. Absolute get and put move position, call the relative form and restore position in
 * finally; equals and compareTo use get(i) in both modes, and hashCode does so in file mode.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

public class DoubleBufferWrapper extends FileBackedBuffer implements Comparable<DoubleBufferWrapper> {

	DoubleBufferWrapper(DoubleBuffer buf) {
		super(buf);
		buffer = buf;
	}
	
	DoubleBufferWrapper(EncryptedRandomAccessFile raf, long offset, int capacity, boolean readOnly, ByteOrder order) {
		// 8 is the byte size of a double; buffer stays null, selecting file mode.
		super(8, raf, offset, capacity, readOnly, order);
	}
	
	private DoubleBuffer buffer;

	@Override
	public DoubleBuffer getBuffer() {
		return buffer;
	}
	

	public static DoubleBufferWrapper allocate(int capacity) {
		return new DoubleBufferWrapper(DoubleBuffer.allocate(capacity));
	}
	
	public static DoubleBufferWrapper wrap(double[] array, int start, int len) {
		return new DoubleBufferWrapper(DoubleBuffer.wrap(array, start, len));
	}

	public static DoubleBufferWrapper wrap(double[] array) {
		return new DoubleBufferWrapper(DoubleBuffer.wrap(array));
	}

	public DoubleBufferWrapper slice() {
		// File-mode slice shares the file using newOffset() and newCapacity(), while duplicate and
		// asReadOnlyBuffer keep mOffset and capacity() and are then set from this via setFrom.
		return buffer != null ? new DoubleBufferWrapper(buffer.slice()) : new DoubleBufferWrapper(file, newOffset(), newCapacity(), readOnly, order);
	}

	public DoubleBufferWrapper duplicate() {
		return buffer != null ? new DoubleBufferWrapper(buffer.duplicate()) : (DoubleBufferWrapper) new DoubleBufferWrapper(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}

	public DoubleBufferWrapper asReadOnlyBuffer() { 
		return buffer != null ? new DoubleBufferWrapper(buffer.asReadOnlyBuffer()) : (DoubleBufferWrapper) new DoubleBufferWrapper(file, mOffset, capacity(), true, order).setFrom(this);
	}

	public double get() {
		return buffer != null ? buffer.get() : prepareOrReadSingle(false).getDouble();
	}
	
	public DoubleBufferWrapper put(double d) {
		if(buffer != null) buffer.put(d);
		else finishWrite(prepareOrReadSingle(true).putDouble(d));
		return this;
	}

	public double get(int index) {
		if(buffer != null) return buffer.get(index);
		int r_pos = position();
		try {
			position(index);
			return get();
		} finally { 
			position(r_pos);
		}
	}

	public DoubleBufferWrapper put(int index, double d) {
		if(buffer != null) {
			buffer.put(index, d);
			return this;
		}
		// The relative put advances position, but finally puts back the saved one, so an absolute
		// put leaves position as it was, also when the write throws.
		int r_pos = position();
		try {
			position(index);
			return put(d);
		} finally {
			position(r_pos);
		}
	}
	
	public DoubleBufferWrapper get(double[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		b.asDoubleBuffer().get(dst, offset, length);
		return this;
	}

	public DoubleBufferWrapper get(double[] dst) {
		if(buffer != null) buffer.get(dst);
		else get(dst, 0, dst.length);
		return this;
	}
	
	public DoubleBufferWrapper put(DoubleBufferWrapper src) {
		if(src.buffer != null) {
			if(buffer != null) buffer.put(src.buffer);
			else {
				int s = src.remaining();
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asDoubleBuffer().put(src.buffer);
				finishWrite(b);
			}
		} else {
			// A file-mode source gives its remaining doubles as a double view of the ByteBuffer
			// from prepareOrRead with write false.
			int s = src.remaining();
			if(buffer != null) 
				buffer.put(src.prepareOrRead(s, 0, s, false).asDoubleBuffer());
			else {
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asDoubleBuffer().put(src.prepareOrRead(s, 0, s, false).asDoubleBuffer());
				finishWrite(b);
			}
		}
		
		return this;
	}

	public DoubleBufferWrapper put(double[] src, int offset, int length) {
		if(buffer != null) {
			buffer.put(src, offset, length);
		} else {
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			b.asDoubleBuffer().put(src, offset, length);
			finishWrite(b);
		}
		
		return this;
	}

	public DoubleBufferWrapper put(double[] src) {
		if(buffer != null) buffer.put(src);
		else put(src, 0, src.length);
		return this;
	}


	public boolean hasArray() {
		return buffer != null ? buffer.hasArray() : false;
	}

	final public double[] array() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.array();
	}

	final public int arrayOffset() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.arrayOffset();
	}


	public DoubleBufferWrapper compact() {
		if(buffer != null) buffer.compact();
		else doCompact();
		return this;
	}

	public boolean isDirect() {
		return buffer != null ? buffer.isDirect() : true;
	}


	public String toString() {
		// In file mode the text shows only capacity, position and limit, never the elements.
		return buffer != null ? buffer.toString() : "java.nio.DoubleBuffer, status: capacity=" + capacity() + " position=" + position()
				+ " limit=" + limit();
	}


	/**
	 * The file path takes java.nio's hash of the elements from limit back to position, each cut to
	 * an int (0.0 and -0.0 both give 0), so it matches a wrapped buffer that is equal.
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
		if (!(ob instanceof DoubleBufferWrapper))
			return false;
		DoubleBufferWrapper that = (DoubleBufferWrapper) ob;
		if (this.remaining() != that.remaining())
			return false;
		int p = this.position();
		// Different counts mean unequal; otherwise elements are checked from each limit down, so
		// position offsets don't matter, and NaN matches NaN.
		for (int i = this.limit() - 1, j = that.limit() - 1; i >= p; i--, j--)
			if (!equals(this.get(i), that.get(j)))
				return false;
		return true;
	}

	private static boolean equals(double x, double y) {
		return x == y || (x != x && y != y);
	}
	
	public int compareTo(DoubleBufferWrapper that) {
		 
		// n is this buffer's end index for the common run; with equal prefixes the remaining
		// difference is returned, so 3 against 5 remaining gives -2, not -1.
		int n = this.position() + Math.min(this.remaining(), that.remaining());
		for (int i = this.position(), j = that.position(); i < n; i++, j++) {
			int cp = compare(this.get(i), that.get(j));
			if (cp != 0)
				return cp;
		}
		return this.remaining() - that.remaining();
	}

	// two NaNs count as equal; otherwise differing values are ordered by Double.compare
	private static int compare(double x, double y) {
		// 0.0 against -0.0 fails x != y and gives 0; NaN against 1.0 goes to Double.compare, which
		// puts NaN last, giving 1.
		if (x != y && (x == x || y == y))
			return Double.compare(x, y) < 0 ? -1 : 1;
		return 0;
	}

	
	final public ByteOrder order() {
		// File mode reports the order passed to the constructor.
		return buffer != null ? buffer.order() : order;
	}
}
