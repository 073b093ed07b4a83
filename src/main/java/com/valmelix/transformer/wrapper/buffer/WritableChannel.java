/*
 * Single-buffer write from a wrapper buffer, on a channel that also reports its open state and
 * closes.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;
import java.nio.channels.Channel;

/** WritableByteChannel for wrapper buffers. */
public interface WritableChannel extends Channel {
    int write(ByteBufferWrapper src) throws IOException;
}
