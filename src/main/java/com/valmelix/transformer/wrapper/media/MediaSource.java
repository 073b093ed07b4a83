package com.valmelix.transformer.wrapper.media;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * A media source the bridge serves. Its path is the last segment of the loopback URL and must be
 * safe there as it is (the server does no decoding).
 */
public abstract class MediaSource extends MediaDataSource
{
	private volatile boolean closed;

	public String getPath()
	{
		return "media";
	}

	/** Called by the bridge when the consumer leaves; subclasses free what they opened. */
	public void release()
	{
		close();
	}

	protected void checkNotClosed() throws IOException
	{
		if (closed)
			throw new IOException("media source is released");
	}

	@Override
	public void close()
	{
		closed = true;
	}
}
