/*
 * Reads a local file for the media player through one RandomAccessFile, opened on the first
 * getSize or readAt and closed by release or finalization.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.cache.CommonUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileMediaSource extends MediaSource
{
	private RandomAccessFile raf;
	private final String path;

	FileMediaSource(String path)
	{
		if (path.startsWith("file://"))
			this.path = path.substring("file://".length());
		else
			this.path = path;
	}

	@Override
	public long getSize() throws IOException
	{
		return openFile().length();
	}

	@Override
	public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException
	{
		RandomAccessFile file = openFile();
		file.seek(position);
		return file.read(buffer, offset, size);
	}

	private synchronized RandomAccessFile openFile() throws IOException
	{
		checkNotClosed();
		if (raf == null)
			raf = new RandomAccessFile(path, "r");
		return raf;
	}
	
	@Override
	public synchronized void release()
	{
		super.release();
		RandomAccessFile tmp = this.raf;
		this.raf = null;
		if (tmp != null)
			{
				CommonUtils.closeQuietly(tmp);
			}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		release();
	}
}
