/*
 * Serves media from an EncryptedRandomAccessFile that a subclass supplies through openFile. The
 * file is opened on the first getSize or readAt after checkNotClosed, shared by later calls, and
 * closed by release or finalization.
 */
package com.valmelix.transformer.wrapper.media;

import com.valmelix.cache.CommonUtils;
import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LazyFileMediaSource extends MediaSource
{
	private EncryptedRandomAccessFile source;

	@Override
	public long getSize() throws IOException
	{
		return getFile().length();
	}

	@Override
	public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException
	{
		// Synchronized so that each seek and read stay paired on the one shared file handle.
		EncryptedRandomAccessFile file = getFile();
		file.seek(position);
		return file.read(buffer, offset, size);
	}

	private synchronized EncryptedRandomAccessFile getFile() throws IOException
	{
		checkNotClosed();
		if (source == null)
			source = openFile();
		return source;
	}

	protected abstract EncryptedRandomAccessFile openFile() throws FileNotFoundException;

	@Override
	public synchronized void release()
	{
		super.release();
		EncryptedRandomAccessFile tmp = this.source;
		// The field is cleared before closing, so a later release or finalize finds nothing left
		// to close.
		this.source = null;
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
