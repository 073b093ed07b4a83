/*
 * Represents a recording file that is either plain (not jailed) or an EncryptedRandomAccessFile
 * (jailed), each opened lazily in "rw" mode. copyTo copies a plain file into a jailed one once
 * recording has stopped, polling a Gen1StopSignal that another thread sets. createTemporaryCopy
 * makes a plain file in the cache directory marked temporary. release closes both handles and
 * deletes that temporary file.
 */
package com.valmelix.transformer.wrapper.media;

import android.content.Context;

import com.valmelix.cache.CommonUtils;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FPFileDescriptor;
import com.valmelix.transformer.wrapper.EncryptedRandomAccessFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

class Gen1RecordMediaFile extends MediaFile
{
	private static final String TAG = "Gen1RecordMediaFile";
	private String path;
	private boolean temporary;
	/**
	 * Encrypted handle, used only when jailed; the descriptor constructor sets it directly.
	 */
	private EncryptedRandomAccessFile sfile;
	/**
	 * Plain handle, used only when not jailed.
	 */
	private RandomAccessFile rafile;

	Gen1RecordMediaFile(Context context, String path, boolean jailed)
	{
		this(context, path, jailed, false);
	}

	/**
	 * jailed goes to MediaFile. temporary marks a temporary copy.
	 */
	private Gen1RecordMediaFile(Context context, String path, boolean jailed, boolean temporary)
	{
		super(context, jailed);
		this.path = path;
		this.temporary = temporary;
	}
	
	Gen1RecordMediaFile(Context context, FPFileDescriptor fileDescriptor)
	{
		// A file built from a descriptor is always jailed and has no path, so getEncryptedFile
		// returns the given file instead of opening one.
		super(context, true);
		sfile = fileDescriptor.getFile(false);
	}

	@Override
	void copyTo(MediaFile other, StopSignal stopSignal)
	{
		try
			{
				// Both casts expect the other file and the signal to come from this class; a
				// mismatch throws ClassCastException, which is not caught here.
				copyInternal((Gen1RecordMediaFile)other, (Gen1StopSignal)stopSignal);
			}
		catch (IOException e)
			{
				Logger.e(TAG, "copyInternal interrupted by exception", e);
			}
	}
	
	// Waits until recording stops, then copies the plain file into the other (jailed) file
	private void copyInternal(Gen1RecordMediaFile other, Gen1StopSignal stopSignal) throws IOException
	{
		RandomAccessFile source = getRandomAccessFile();
		final int bufferSize = 4096;
		EncryptedRandomAccessFile dest = other.getEncryptedFile();
		byte[] buffer = new byte[bufferSize];
		long pos = 0;
		// The destination is truncated before the wait, so it stays empty until the copy runs.
		dest.setLength(0);
		// Polls every 200 ms until stop() or interrupt(); an interrupt during the wait skips the
		// copy entirely.
		while (!stopSignal.isInterrupted() && !stopSignal.isStopped())
			CommonUtils.sleepQuietly(200, TimeUnit.MILLISECONDS);
		// Copies 4096-byte chunks at matching offsets until a read returns no data; for example, a
		// 10,000-byte file takes two full chunks and one of 1,808 bytes. interrupt() ends the copy
		// between chunks.
		while (!stopSignal.isInterrupted())
			{
				source.seek(pos);
				int size = source.read(buffer);
				if (size <= 0)
					break;
				dest.seek(pos);
				dest.write(buffer, 0, size);
				pos += size;
			}
		Logger.d(TAG, "copyToInternal: size = " + Long.toString(pos));
	}
	
	private EncryptedRandomAccessFile getEncryptedFile()
	{
		// Only jailed files have an encrypted handle; opening under the lock gives concurrent
		// callers one shared handle.
		if (!isJailed())
			{
				Logger.e(TAG, "getFPRandomAccessFile is called for unjailed media file");
				throw new IllegalStateException("getFPRandomAccessFile is called for unjailed media file");
			}
		try
			{
				synchronized (this)
					{
						if (sfile == null)
							sfile = new EncryptedRandomAccessFile(path, "rw");
						return sfile;
					}
			}
		catch (IOException e)
			{
				Logger.e(TAG, "can't create file: " + path, e);
				throw new IllegalStateException("can't create file: " + path, e);
			}
	}

	private RandomAccessFile getRandomAccessFile()
	{
		// The unjailed counterpart; an open failure becomes an IllegalStateException here too.
		if (isJailed())
			{
				Logger.e(TAG, "getRandomAccessFile is called for jailed media file");
				throw new IllegalStateException("getRandomAccessFile is called for jailed media file");
			}
		try
			{
				synchronized (this)
					{
						if (rafile == null)
							rafile = new RandomAccessFile(path, "rw");
						return rafile;
					}
			}
		catch (IOException e)
			{
				Logger.e(TAG, "can't create file: " + path, e);
				throw new IllegalStateException("can't create file: " + path, e);
			}
	}

	@Override
	FileDescriptor getFileDescriptor()
	{
		try
			{
				// Valid only for unjailed files, since getRandomAccessFile throws for jailed ones.
				return getRandomAccessFile().getFD();
			}
		catch (IOException e)
			{
				Logger.e(TAG, "can't get file descriptor", e);
				throw new IllegalStateException("can't get file descriptor", e);
			}
	}

	@Override
	MediaFile createTemporaryCopy()
	{
		// The copy is always unjailed and temporary, so it is a plain file that is deleted on
		// release.
		String path = createTempPath();
		return new Gen1RecordMediaFile(getContext(), path, false, true);
	}

	@Override
	String getPath()
	{
		return path;
	}

	@Override
	StopSignal createStopSignal()
	{
		return new Gen1StopSignal();
	}

	@Override
	void release()
	{
		CommonUtils.closeQuietly(rafile);
		CommonUtils.closeQuietly(sfile);
		rafile = null;
		sfile = null;
		// Deletion runs once; clearing the flag makes a later release, for example from finalize,
		// skip it.
		if(this.temporary)
			{
				unlink();
				this.temporary = false;
			}
	}

	private void unlink()
	{
		// Only unjailed files are deleted here; a jailed one throws.
		if (isJailed())
			{
				Logger.e(TAG, "unlink called for jailed file");
				throw new IllegalStateException("unlink called for jailed file");
			}
		File file = new File(this.path);
		boolean result = file.delete();
		if (!result)
			Logger.e(TAG, "can't delete the file: " + file.getAbsolutePath());
	}

	/**
	 * Set from the controlling thread and read by copyInternal's loops: stop lets copying begin,
	 * and interrupt ends waiting or copying.
	 */
	private static final class Gen1StopSignal extends StopSignal
	{
		// Polled by the copy thread, so written values must be seen there.
		private volatile boolean stopped;
		private volatile boolean interrupted;

		@Override
		void stop()
		{
			stopped = true;
		}

		@Override
		void interrupt()
		{
			interrupted = true;
		}

		boolean isStopped()
		{
			return stopped;
		}

		boolean isInterrupted()
		{
			return interrupted;
		}
	}
}
