package com.valmelix.transformer.wrapper.media;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileDescriptor;

abstract class MediaFile
{
	/**
	 * Picks getExternalCacheDir() over getCacheDir() in createTempPath(). It is fixed to false.
	 */
	private static final boolean externalCacheEnabled = isExternalCacheEnabled();

	private Context context;
	private boolean jailed;

	MediaFile(Context context, boolean jailed)
	{
		// The application context is kept, so this object doesn't hold an Activity alive.
		this.context = context.getApplicationContext();
		this.jailed = jailed;
	}

	Context getContext()
	{
		return context;
	}

	boolean isJailed()
	{
		return jailed;
	}
	
	String createTempPath()
	{
		File cacheDir = externalCacheEnabled ? context.getExternalCacheDir() : context.getCacheDir();
		// The name is "media_" plus milliseconds since boot, e.g. media_5400123. Calls in the same
		// millisecond get the same path.
		long sinceBoot = SystemClock.elapsedRealtime();
		File file = new File(cacheDir, "media_" + Long.toString(sinceBoot));
		return file.getAbsolutePath();
	}

	abstract void copyTo(MediaFile other, StopSignal cancelSignal);

	abstract FileDescriptor getFileDescriptor();

	abstract MediaFile createTemporaryCopy();

	abstract StopSignal createStopSignal();

	/** The path the file is recorded to, for a temporary copy. */
	abstract String getPath();

	abstract void release();
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// release() can run here after an explicit call, so subclasses must allow it twice.
		release();
	}
	
	// Temporary files always go to the internal cache directory
	private static boolean isExternalCacheEnabled()
	{
		return false;
	}
}
