/*
 * Serves a subclass's file through a FileChannel. getSize and readAt each call openChannel again,
 * so the subclass decides whether one channel is reused.
 */
package com.valmelix.transformer.wrapper.media;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** A source that reads through a FileChannel its subclass opens. */
abstract class ChannelMediaSource extends MediaSource
{
	protected abstract FileChannel openChannel() throws IOException;

	FileChannel createChannel(FileDescriptor descriptor)
	{
		return new FileInputStream(descriptor).getChannel();
	}

	@Override
	public long getSize() throws IOException
	{
		return openChannel().size();
	}

	@Override
	public int readAt(long position, byte[] buffer, int offset, int size) throws IOException
	{
		// A positional read leaves the channel's own position alone, may read fewer than size
		// bytes, and returns -1 at or past the end of the file.
		return openChannel().read(ByteBuffer.wrap(buffer, offset, size), position);
	}
}
