package com.valmelix.transformer.wrapper.buffer;

import java.nio.ByteBuffer;

/**
 * Hands the ByteBuffer behind a heap or direct wrapper to a real channel, so the channel moves
 * the wrapper's position. File-backed wrappers have no such buffer and are refused.
 */
public final class BufferAdapter {
    private BufferAdapter() {
    }

    public static ByteBuffer toByteBuffer(ByteBufferWrapper wrapper) {
        ByteBuffer buffer = wrapper.getBuffer();
        if (buffer == null) {
            throw new IllegalArgumentException("File-backed buffers cannot be used with this channel");
        }
        return buffer;
    }

    public static ByteBuffer[] toByteBuffers(ByteBufferWrapper[] wrappers) {
        ByteBuffer[] buffers = new ByteBuffer[wrappers.length];
        for (int i = 0; i < wrappers.length; i++) {
            buffers[i] = toByteBuffer(wrappers[i]);
        }
        return buffers;
    }
}
