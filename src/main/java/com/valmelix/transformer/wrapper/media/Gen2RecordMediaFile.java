package com.valmelix.transformer.wrapper.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.valmelix.cache.CommonUtils;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.FPFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Records into a file it opens through native code, either lazily by path or at once on the file
 * behind a descriptor it receives.
 */
class Gen2RecordMediaFile extends MediaFile
{
	private static final String TAG = "Gen2RecordMediaFile";
	private String path;
	private ParcelFileDescriptor descriptor;
	private boolean temporary;
	/** The descriptor the native layer created, kept as a number for the native copy (the
	 *  JVM test host's ParcelFileDescriptor.getFd() fails on adoptFd descriptors). */
	private int nativeFd = -1;

	Gen2RecordMediaFile(Context context, String path, boolean jailed)
	{
		this(context, path, jailed, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	Gen2RecordMediaFile(Context context, FileDescriptor descriptor)
	{
		super(context, true);
		try
			{
				// The caller's file is opened anew through native code, as the path entry opens its
				// own; the copy belongs to this object, so release() closes it without closing the
				// caller's descriptor.
				openDescriptor("/proc/self/fd/" + FPFileDescriptor.numberOf(descriptor), false);
			}
		catch (IOException | RuntimeException e)
			{
				throw new IllegalStateException("can't dup file descriptor", e);
			}
	}
	
	private Gen2RecordMediaFile(Context context, String path, boolean jailed, boolean temporary)
	{
		super(context, jailed);
		this.path = path;
		this.temporary = temporary;
	}

	@Override
	void copyTo(MediaFile other, StopSignal signal)
	{
		// other must be a Gen2RecordMediaFile and signal must come from createStopSignal() here;
		// anything else throws ClassCastException.
		copyInternal((Gen2RecordMediaFile)other, (RecordStopSignal)signal);
	}

	private void copyInternal(Gen2RecordMediaFile other, RecordStopSignal signal)
	{
		// getFd() on either side may create that side's file first. As in Gen1, this file is the
		// source and other the destination.
		int sourceFd = getFd();
		int destFd = other.getFd();
		long handle = signal.getHandle();
		nativeCopy(destFd, other.isJailed(), sourceFd, isJailed(), handle);
	}

	// Lazily creates the backing file through native code and adopts its descriptor
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private synchronized ParcelFileDescriptor ensureDescriptor()
	{
		if (descriptor == null)
			openDescriptor(path, isJailed());
		return descriptor;
	}

	private void openDescriptor(String path, boolean jailed)
	{
		int fd = nativeCreateFile(path, jailed);
		// Both zero and negative results count as failure.
		if (fd <= 0)
			throw new IllegalStateException("can't create temporary file");
		// The ParcelFileDescriptor now owns fd, so closing it closes the native
		// descriptor.
		descriptor = ParcelFileDescriptor.adoptFd(fd);
		nativeFd = fd;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private int getFd()
	{
		ParcelFileDescriptor pfd = ensureDescriptor();
		return nativeFd >= 0 ? nativeFd : pfd.getFd();
	}
	
	@Override
	synchronized FileDescriptor getFileDescriptor()
	{
		return ensureDescriptor().getFileDescriptor();
	}

	@Override
	MediaFile createTemporaryCopy()
	{
		String path = createTempPath();
		// Temporary copies are never jailed and are unlinked on release().
		return new Gen2RecordMediaFile(getContext(), path, false, true);
	}

	@Override
	String getPath()
	{
		return path;
	}

	@Override
	StopSignal createStopSignal()
	{
		return new RecordStopSignal();
	}

	private void unlink()
	{
		if (path != null)
			nativeUnlinkFile(path, isJailed());
		else
			Logger.e(TAG, "unlink: path is null");
	}

	@Override
	void release()
	{
		CommonUtils.closeQuietly(descriptor);
		descriptor = null;
		nativeFd = -1;
		// Only temporary copies are deleted. Clearing the flag keeps a later release(), such as
		// from finalize(), from unlinking again.
		if(temporary)
			{
				unlink();
				temporary = false;
			}
	}

	static native void nativeCopy(int destFd, boolean destJailed,
								  int sourceFd, boolean sourceJailed, long signalHandle);

	static native int nativeCreateFile(String path, boolean jailed);

	static native boolean nativeUnlinkFile(String path, boolean jailed);

	private static class RecordStopSignal extends StopSignal
	{
		private long handle;

		RecordStopSignal()
		{
			handle = nativeInit();
		}

		long getHandle()
		{
			return handle;
		}

		@Override
		void stop()
		{
			if (handle != 0)
				nativeStop(handle);
		}

		@Override
		void interrupt()
		{
			if (handle != 0)
				nativeInterrupt(handle);
		}

		@Override
		void dispose()
		{
			if (handle != 0)
				{
					nativeDeinit(handle);
					// Zeroing the handle makes dispose() run once, and makes later stop() and
					// interrupt() calls do nothing.
					handle = 0;
				}
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			dispose();
		}

		private native long nativeInit();

		private native void nativeStop(long handle);

		private native void nativeInterrupt(long handle);

		private native void nativeDeinit(long handle);
	}
}
