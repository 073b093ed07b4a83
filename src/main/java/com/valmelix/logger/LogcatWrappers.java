package com.valmelix.logger;

import android.util.Log;

/** Plain logcat output, beside the wrapper's own log. */
public final class LogcatWrappers
{
	private LogcatWrappers()
	{
	}

	public static int e(String tag, String msg, Throwable t)
	{
		return Log.e(tag, msg, t);
	}
}
