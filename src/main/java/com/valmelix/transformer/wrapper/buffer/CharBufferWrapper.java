/*
 * Gives a CharBuffer-like API in two modes chosen by the constructor. In wrapped mode a java.nio
 * CharBuffer is held in buffer and each call is delegated to it. In file mode buffer stays null
 * and chars go through the FileBackedBuffer helpers over an EncryptedRandomAccessFile:
 * prepareOrReadSingle for one char, or a char view of prepareOrRead for bulk, and each file-mode
 * put ends by passing its ByteBuffer to finishWrite. Absolute access moves position, does the
 * relative call and restores position in finally; equals, compareTo and charAt are built on that
 * get(i).
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

public class CharBufferWrapper extends FileBackedBuffer implements CharSequence, Appendable, Readable,
		Comparable<CharBufferWrapper> {

	public CharBufferWrapper(CharBuffer buf) {
		super(buf);
		// Set after super so every method can test buffer != null to pick wrapped mode; the file
		// constructor leaves it null.
		buffer = buf;
	}
	
	CharBufferWrapper(EncryptedRandomAccessFile raf, long offset, int capacity, boolean readOnly, ByteOrder order) {
		// Passes 2, the byte size of a char, with the file region; buffer stays null, so this
		// object runs in file mode.
		super(2, raf, offset, capacity, readOnly, order);
	}
	
	private CharBuffer buffer;

	@Override
	public CharBuffer getBuffer() {
		return buffer;
	}
	
	public static CharBufferWrapper allocate(int capacity) {
		return new CharBufferWrapper(CharBuffer.allocate(capacity));
	}
	
	public static CharBufferWrapper wrap(char[] array, int start, int len) {
		return new CharBufferWrapper(CharBuffer.wrap(array, start, len));
	}

	public static CharBufferWrapper wrap(char[] array) {
		return new CharBufferWrapper(CharBuffer.wrap(array));
	}
	
	
	@Override
	public int read(CharBuffer target) throws IOException {
		// In file mode the target is wrapped in a wrapped-mode wrapper so the overload below does
		// the copy.
		return buffer != null ? buffer.read(target) : read(new CharBufferWrapper(target));
	}
	
	public int read(CharBufferWrapper target) throws IOException {
		if(buffer != null && target.buffer != null) return buffer.read(target.buffer);
		
		// File-mode copy: with 5 chars left here and room for 3 in target, n becomes 3, three
		// chars move and 3 is returned; reading into itself with chars left throws
		// IllegalArgumentException.
		int n = this.remaining();
		if (target == this)
			if (n != 0)
				throw new IllegalArgumentException();
			else
				return -1;
		if (n == 0)
			return this.limit() > 0 && target.remaining() == 0 ? 0 : -1;
		n = Math.min(target.remaining(), n);
		if(n > 0) {
			char[] chars = new char[n];
			this.get(chars);
			target.put(chars);
		}
		return n;
	}
	
	public static CharBufferWrapper wrap(CharSequence csq, int start, int end) {
		return new CharBufferWrapper(CharBuffer.wrap(csq, start, end));
	}

	public static CharBufferWrapper wrap(CharSequence csq) {
		return new CharBufferWrapper(CharBuffer.wrap(csq));
	}

	public CharBufferWrapper slice() {
		return buffer != null ? new CharBufferWrapper(buffer.slice()) : new CharBufferWrapper(file, newOffset(), newCapacity(), readOnly, order);
	}

	public CharBufferWrapper duplicate() {
		return buffer != null ? new CharBufferWrapper(buffer.duplicate()) : (CharBufferWrapper) new CharBufferWrapper(file, mOffset, capacity(), readOnly, order).setFrom(this);
	}

	public CharBufferWrapper asReadOnlyBuffer() {
		return buffer != null ? new CharBufferWrapper(buffer.asReadOnlyBuffer()) : (CharBufferWrapper) new CharBufferWrapper(file, mOffset, capacity(), true, order).setFrom(this);
	}

	public char get() {
		return buffer != null ? buffer.get() : prepareOrReadSingle(false).getChar();
	}
	
	public CharBufferWrapper put(char c) {
		if(buffer != null) buffer.put(c);
		else finishWrite(prepareOrReadSingle(true).putChar(c));
		return this;
	}

	public char get(int index) {
		if(buffer != null) return buffer.get(index);
		// Position is saved and restored in finally, so an absolute get leaves position unchanged
		// even if reading throws.
		int r_pos = position();
		try {
			position(index);
			return get();
		} finally {
			position(r_pos);
		}
	}

	public CharBufferWrapper put(int index, char c) {
		if(buffer != null) {
			buffer.put(index, c);
		} else {
			int r_pos = position();
			try {
				position(index);
				return put(c);
			} finally {
				position(r_pos);
			}
		}
		return this;
	}
	
	public CharBufferWrapper get(char[] dst, int offset, int length) {
		if(buffer != null) {
			buffer.get(dst, offset, length);
			return this;
		}
		// The ByteBuffer from prepareOrRead is viewed as chars, and length chars are copied into
		// dst starting at offset.
		ByteBuffer b = prepareOrRead(dst.length, offset, length, false);
		b.asCharBuffer().get(dst, offset, length);
		return this;
	}

	public CharBufferWrapper get(char[] dst) {
		if(buffer != null) buffer.get(dst);
		else get(dst, 0, dst.length);
		return this;
	}


	public CharBufferWrapper put(CharBufferWrapper src) {
		if(src.buffer != null) {
			if(buffer != null) buffer.put(src.buffer);
			else {
				// Wrapped source into file-mode target: room for src.remaining() chars is
				// requested with write set to true, filled, then passed to finishWrite.
				int s = src.remaining();
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asCharBuffer().put(src.buffer);
				finishWrite(b);
			}
		} else {
			// A file-mode source is read through prepareOrRead with write false, and its char view
			// is the data put into this buffer.
			int s = src.remaining();
			if(buffer != null) 
				buffer.put(src.prepareOrRead(s, 0, s, false).asCharBuffer());
			else {
				ByteBuffer b = prepareOrRead(s, 0, s, true);
				b.asCharBuffer().put(src.prepareOrRead(s, 0, s, false).asCharBuffer());
				finishWrite(b);
			}
		}
		
		return this;
	}

	public CharBufferWrapper put(char[] src, int offset, int length) {
		if(buffer != null) {
			buffer.put(src, offset, length);
		} else {
			ByteBuffer b = prepareOrRead(src.length, offset, length, true);
			b.asCharBuffer().put(src, offset, length);
			finishWrite(b);
		}
		
		return this;
	}

	public CharBufferWrapper put(char[] src) {
		if(buffer != null) buffer.put(src);
		else put(src, 0, src.length);
		return this;
	}

	public CharBufferWrapper put(String src, int start, int end) {
		if(buffer != null) {
			buffer.put(src, start, end);
			return this;
		}
		
		int length = src.length();
		// Bounds and room are checked before writing, so a bad range or too little space writes
		// nothing; otherwise each char goes through put(char), so put("hello", 1, 4) writes 'e',
		// 'l', 'l'.
		if (start < 0 || end < start || end > length)
			throw new IndexOutOfBoundsException(); 
		if (end - start > remaining())
			throw new BufferOverflowException();
		for (int i = start; i < end; i++)
			this.put(src.charAt(i));
		return this;
	}

	final public CharBufferWrapper put(String src) {
		if(buffer != null) buffer.put(src);
		else put(src, 0, src.length());
		return this;
	}

	public boolean hasArray() {
		// File mode reports no backing array and counts as direct; array and arrayOffset throw
		// UnsupportedOperationException there.
		return buffer != null ? buffer.hasArray() : false;
	}

	final public char[] array() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.array();
	}

	final public int arrayOffset() {
		if(buffer == null) throw new UnsupportedOperationException();
		return buffer.arrayOffset();
	}

	public CharBufferWrapper compact() {
		if(buffer != null) buffer.compact();
		else doCompact();
		return this;
	}

	public boolean isDirect() {
		return buffer != null ? buffer.isDirect() : true;
	}

	/**
	 * The file path takes java.nio's hash of the chars from limit back to position, so it matches a
	 * wrapped buffer that is equal: "ab" gives 31 * (31 + 98) + 97 = 4096.
	 */
	public int hashCode() {
		if(buffer !=null) return buffer.hashCode();
		int h = 1;
		int p = position();
		for (int i = limit() - 1; i >= p; i--)
			h = 31 * h + get(i);
		return h;
	}

	public boolean equals(Object ob) {
		if (!(ob instanceof CharBufferWrapper))
			return false;
		CharBufferWrapper that = (CharBufferWrapper) ob;
		// Sizes must match first; then chars are compared from each limit backwards, so buffers at
		// different positions with the same remaining chars are equal.
		if (this.remaining() != that.remaining())
			return false;
		int p = this.position();
		for (int i = this.limit() - 1, j = that.limit() - 1; i >= p; i--, j--)
			if (!equals(this.get(i), that.get(j)))
				return false;
		return true;
	}
	
	private static boolean equals(char x, char y) {
		return x == y;
	}
	
	public int compareTo(CharBufferWrapper that) {
		 
		// n is the end index on this side; the shorter remaining run is compared, and if it
		// matches the length difference decides, so "ab" against "abc" gives -1.
		int n = this.position() + Math.min(this.remaining(), that.remaining());
		for (int i = this.position(), j = that.position(); i < n; i++, j++) {
			int cp = compare(this.get(i), that.get(j));
			if (cp != 0)
				return cp;
		}
		return this.remaining() - that.remaining();
	}

	private static int compare(char x, char y) {
		return x < y ? -1 : (x == y ? 0 : 1);
	}

	public String toString() {
		if(buffer != null) return buffer.toString();
		// Like a wrapped buffer, a file-backed one returns its remaining chars, read through a
		// duplicate so the position stays.
		char[] chars = new char[remaining()];
		duplicate().get(chars);
		return new String(chars);
	}
	
	final public int length() {
		return buffer != null ? buffer.length() : remaining();
	}

	final public char charAt(int index) {
		if(buffer != null) return buffer.charAt(index);
		
		// index is relative to position: with position 3, charAt(1) reads absolute index 4.
		if (index < 0 || index >= remaining())
			throw new IndexOutOfBoundsException();
		return get(position() + index);
	}

	public CharSequence subSequence(int start, int end) {
		if(buffer != null) return buffer.subSequence(start, end);
		else if (start < 0 || start > remaining() || end < start || end > remaining())
			throw new IndexOutOfBoundsException();
		
		// In file mode the subsequence is always read-only, starting at position() + start and
		// holding end - start chars of the same file.
		return new CharBufferWrapper(file, newOffset(position()+start), end-start, true, order);
	}

	public CharBufferWrapper append(CharSequence csq) {
		if(buffer != null) {
			buffer.append(csq);
			return this;
		}
		// A null sequence appends the four chars of "null".
		return csq != null ? put(csq.toString()) : put("null");
	}

	public CharBufferWrapper append(CharSequence csq, int start, int end) {
		if(buffer != null) {
			buffer.append(csq, start, end);
			return this;
		}
		// Null is treated as "null" before the range is cut, and an empty range writes nothing.
		CharSequence cs = (csq == null ? "null" : csq);
		cs = cs.subSequence(start, end);
		return cs.length() > 0 ? put(cs.toString()) : this;
	}
	
	public CharBufferWrapper append(char c) {
		if(buffer != null) buffer.append(c);
		else put(c);
		return this;
	}
	
	final public ByteOrder order() {
		return buffer != null ? buffer.order() : order;
	}
}
