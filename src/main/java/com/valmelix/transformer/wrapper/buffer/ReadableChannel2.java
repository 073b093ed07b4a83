/*
 * Single-buffer read into a wrapper buffer, on a channel that also reports its open state and
 * closes.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;
import java.nio.channels.Channel;

/** ReadableByteChannel for wrapper buffers. */
public interface ReadableChannel2 extends Channel {
    int read(ByteBufferWrapper dst) throws IOException;
}
