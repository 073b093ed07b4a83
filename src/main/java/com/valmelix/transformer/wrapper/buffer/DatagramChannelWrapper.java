/*
 * Adapts a java.nio DatagramChannel to ByteBufferWrapper arguments: each read, receive, send and
 * write converts its wrappers with BufferAdapter and passes them to the same call on the held
 * channel, returning that call's result. connect and disconnect return this so calls can chain.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class DatagramChannelWrapper extends ChannelWrapper implements ReadableChannel,
    BufferAccess, ByteChannel2 {
	
  DatagramChannelWrapper(DatagramChannel channel) {
		super(channel);
    // Kept in a field of the exact channel type so the datagram-only calls can reach it.
    this.channel = channel;
	}
  

	private final DatagramChannel channel;

	public DatagramChannelWrapper connect(SocketAddress remote) throws IOException {
		channel.connect(remote);
		return this;
	}
	
	public DatagramChannelWrapper disconnect() throws IOException {
		channel.disconnect();
		return this;
	}
	
	public boolean isConnected() {
		return channel.isConnected();
	}
	
  public static DatagramChannelWrapper open() throws IOException {
    DatagramChannel chan = DatagramChannel.open();
    return chan == null ? null : new DatagramChannelWrapper(chan);
  }

	/**
	 * As with DatagramChannel, read and write need a connected channel, while receive and send do
	 * not.
	 */
	public final int read(ByteBufferWrapper dst) throws IOException {
		ByteBuffer buffer = BufferAdapter.toByteBuffer(dst);
		return channel.read(buffer);
	}

	public long read(ByteBufferWrapper[] dsts, int offset, int length) throws IOException {
		ByteBuffer[] buffers = BufferAdapter.toByteBuffers(dsts);
		return channel.read(buffers, offset, length);
	}


	public final long read(ByteBufferWrapper[] dsts) throws IOException {
		ByteBuffer[] buffers = BufferAdapter.toByteBuffers(dsts);
		return channel.read(buffers);
	}

	/**
	 * Returns the sender's address, or null when a non-blocking channel has no datagram ready.
	 */
	public SocketAddress receive(ByteBufferWrapper dst) throws IOException {
		ByteBuffer buffer = BufferAdapter.toByteBuffer(dst);
		return channel.receive(buffer);
	}
	

	/**
	 * Returns the number of bytes sent, which can be zero for a non-blocking channel without room.
	 */
	public int send(ByteBufferWrapper src, SocketAddress target) throws IOException {
		ByteBuffer buffer = BufferAdapter.toByteBuffer(src);
		return channel.send(buffer, target);
	}
	

	public DatagramSocket socket() {
		return channel.socket();
	}

	public long write(ByteBufferWrapper[] srcs, int offset, int length) throws IOException {
		ByteBuffer[] buffers = BufferAdapter.toByteBuffers(srcs);
		return channel.write(buffers, offset, length);
	}

	public int write(ByteBufferWrapper src) throws IOException {
		ByteBuffer buffer = BufferAdapter.toByteBuffer(src);
		return channel.write(buffer);
	}


	public final long write(ByteBufferWrapper[] srcs) throws IOException {
		ByteBuffer[] buffers = BufferAdapter.toByteBuffers(srcs);
		return channel.write(buffers);
	}
}
