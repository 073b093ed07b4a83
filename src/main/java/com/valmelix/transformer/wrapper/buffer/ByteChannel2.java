/*
 * Gathering write of wrapper buffers into a channel, either a slice of the array or all of it.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;

/** GatheringByteChannel for wrapper buffers. */
public interface ByteChannel2 {
    long write(ByteBufferWrapper[] srcs, int offset, int length) throws IOException;

    long write(ByteBufferWrapper[] srcs) throws IOException;
}
