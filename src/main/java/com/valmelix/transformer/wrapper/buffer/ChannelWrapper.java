package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.spi.AbstractSelectableChannel;

/** Base of the socket channel wrappers: the real channel's open state and closing. */
public abstract class ChannelWrapper implements Channel {
    private final AbstractSelectableChannel channel;

    protected ChannelWrapper(AbstractSelectableChannel channel) {
        this.channel = channel;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
