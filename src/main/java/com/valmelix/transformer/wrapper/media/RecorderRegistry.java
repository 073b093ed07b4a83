/*
 * Keeps one Recording per MediaRecorder, with every call under the registry's lock. register
 * points the recorder at a temporary copy of the destination. onStart starts one thread that
 * copies the temporary file into the destination until its signal fires. onStop signals and waits
 * for that copy. unregister and onReset interrupt the copy, wait for it and release both files.
 */
package com.valmelix.transformer.wrapper.media;

import android.media.MediaRecorder;

import com.valmelix.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets each recorder write into a temporary file and copies that into its protected destination
 * once the recorder stops.
 */
final class RecorderRegistry
{
	private static final String TAG = "RecorderRegistry";
	private static RecorderRegistry instance;
	private final Map<MediaRecorder, Recording> recordings = new HashMap<>();

	static synchronized RecorderRegistry getInstance()
	{
		if (instance == null)
			instance = new RecorderRegistry();
		return instance;
	}

	/** Returns the temporary path the recorder is to write to. */
	synchronized String register(MediaRecorder recorder, MediaFile destination)
	{
		// Registering the same recorder again first ends the earlier recording, so its thread is
		// awaited and its files released before new ones are made.
		unregister(recorder);
		MediaFile temporary = destination.createTemporaryCopy();
		recordings.put(recorder, new Recording(destination, temporary, temporary.createStopSignal()));
		return temporary.getPath();
	}

	synchronized void unregister(MediaRecorder recorder)
	{
		Recording recording = recordings.remove(recorder);
		if (recording != null)
			recording.end();
	}

	synchronized void onStart(MediaRecorder recorder)
	{
		final Recording recording = recordings.get(recorder);
		// A start with no registration, or a repeated start, launches no second copy thread.
		if (recording == null || recording.copy != null)
			return;
		recording.copy = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				recording.temporary.copyTo(recording.destination, recording.signal);
			}
		});
		recording.copy.start();
	}

	synchronized void onStop(MediaRecorder recorder)
	{
		Recording recording = recordings.get(recorder);
		if (recording == null)
			return;
		recording.signal.stop();
		// The join runs while the registry lock is held, so every other registry call blocks until
		// the copy finishes.
		recording.await();
	}

	synchronized void onReset(MediaRecorder recorder)
	{
		unregister(recorder);
	}

	private static final class Recording
	{
		final MediaFile destination;
		final MediaFile temporary;
		final StopSignal signal;
		Thread copy;

		Recording(MediaFile destination, MediaFile temporary, StopSignal signal)
		{
			this.destination = destination;
			this.temporary = temporary;
			this.signal = signal;
		}

		void await()
		{
			try
				{
					if (copy != null)
						copy.join();
				}
			catch (InterruptedException e)
				{
					// Restores the interrupt flag that the caught exception cleared.
					Thread.currentThread().interrupt();
					Logger.e(TAG, "interrupted while copying the recording", e);
				}
		}

		void end()
		{
			// interrupt, unlike stop, asks the copy to end early. The thread is awaited before the
			// signal and the files are released.
			signal.interrupt();
			await();
			signal.dispose();
			temporary.release();
			destination.release();
		}
	}
}
