/*
 * Scattering read into wrapper buffers, filling either length entries from offset or the whole
 * array.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;

/** ScatteringByteChannel for wrapper buffers. */
public interface ReadableChannel {
    long read(ByteBufferWrapper[] dsts, int offset, int length) throws IOException;

    long read(ByteBufferWrapper[] dsts) throws IOException;
}
