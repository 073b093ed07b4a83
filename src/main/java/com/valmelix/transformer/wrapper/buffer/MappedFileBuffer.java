/*
 * Gives a file region a MappedByteBuffer-style surface over ByteBufferWrapper in native byte
 * order; force flushes the file, while isLoaded and load do no work.
 */
package com.valmelix.transformer.wrapper.buffer;

import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.IOException;
import java.nio.ByteOrder;

public class MappedFileBuffer extends ByteBufferWrapper {

	public MappedFileBuffer(EncryptedRandomAccessFile file, long offset, int capacity, boolean readOnly) {
		super(file, offset, capacity, readOnly, ByteOrder.nativeOrder());
	}
	
	public final MappedFileBuffer force() {
		try {
			// An IOException is logged, not rethrown, so callers still get this back.
			file.flush(false);
		} catch (IOException e) {
			Logger.printStackTrace(e);
		}
		return this;
	}
	
	public final boolean isLoaded() {
		return false;
	}
	
	public final MappedFileBuffer load() {
		return this;
	}
	
	

}
