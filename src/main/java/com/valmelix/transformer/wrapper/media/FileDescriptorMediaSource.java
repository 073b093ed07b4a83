/*
 * Serves media from a duplicate of a caller's file descriptor through ChannelMediaSource's channel
 * reading, opening the channel once on first use and closing the duplicate on release.
 */
package com.valmelix.transformer.wrapper.media;

import android.os.ParcelFileDescriptor;

import com.valmelix.cache.CommonUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;

class FileDescriptorMediaSource extends ChannelMediaSource
{
	private FileChannel channel;
	private final ParcelFileDescriptor descriptor;

	FileDescriptorMediaSource(FileDescriptor fileDescriptor) throws IOException
	{
		// The duplicate is owned here, so release closes it without closing the caller's
		// descriptor.
		descriptor = ParcelFileDescriptor.dup(fileDescriptor);
	}

	@Override
	protected synchronized FileChannel openChannel() throws IOException
	{
		checkNotClosed();
		if (channel == null)
			channel = createChannel(descriptor.getFileDescriptor());
		return channel;
	}

	@Override
	public void release()
	{
		super.release();
		CommonUtils.closeQuietly(descriptor);
	}
}
