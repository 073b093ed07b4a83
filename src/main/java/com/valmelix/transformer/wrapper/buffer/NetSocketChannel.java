/*
 * Wraps a SocketChannel: connection and socket calls forward directly, while each read and write
 * first turns its ByteBufferWrapper arguments into ByteBuffers through BufferAdapter and then
 * hands them to the channel.
 */
package com.valmelix.transformer.wrapper.buffer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class NetSocketChannel extends ChannelWrapper implements ReadableChannel, BufferAccess, ByteChannel2 {

	/**
	 * Same channel given to the ChannelWrapper base, kept here with its SocketChannel type for the
	 * socket calls.
	 */
	private final SocketChannel channel;
	
	NetSocketChannel(SocketChannel channel) {
		super(channel);
		this.channel = channel;
	}
	
	
	public boolean connect(SocketAddress remote) throws IOException {
		return channel.connect(remote);
	}

	public boolean finishConnect() throws IOException {
		return channel.finishConnect();
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public boolean isConnectionPending() {
		return channel.isConnectionPending();
	}
	
	public static NetSocketChannel open() throws IOException {
		return new NetSocketChannel(SocketChannel.open());
	}
	
	/**
	 * SocketChannel.open with an address also connects the new channel before it is wrapped.
	 */
	public static NetSocketChannel open(SocketAddress addr) throws IOException {
		return new NetSocketChannel(SocketChannel.open(addr));
	}

	public Socket socket() {
		return channel.socket();
	}
	

	@Override
	public long write(ByteBufferWrapper[] srcs, int offset, int length) throws IOException {
		// offset and length are passed on unchanged, so they index the converted array.
		ByteBuffer[] src = BufferAdapter.toByteBuffers(srcs);
		return channel.write(src, offset, length);
	}

	@Override
	public long write(ByteBufferWrapper[] srcs) throws IOException {
		ByteBuffer[] src = BufferAdapter.toByteBuffers(srcs);
		return channel.write(src);
	}

	@Override
	public long read(ByteBufferWrapper[] dsts, int offset, int length) throws IOException {
		// The channel fills the converted ByteBuffers, and its byte count is returned as is.
		ByteBuffer[] dst = BufferAdapter.toByteBuffers(dsts);
		return channel.read(dst, offset, length);
	}

	@Override
	public long read(ByteBufferWrapper[] dsts) throws IOException {
		ByteBuffer[] dst = BufferAdapter.toByteBuffers(dsts);
		return channel.read(dst);
	}

	@Override
	public int read(ByteBufferWrapper dst) throws IOException {
		// Reads into the ByteBuffer that toByteBuffer returns and returns the channel's count.
		ByteBuffer d = BufferAdapter.toByteBuffer(dst);
		return channel.read(d);
	}

	@Override
	public int write(ByteBufferWrapper src) throws IOException {
		ByteBuffer s = BufferAdapter.toByteBuffer(src);
		return channel.write(s);
	}
	

}
