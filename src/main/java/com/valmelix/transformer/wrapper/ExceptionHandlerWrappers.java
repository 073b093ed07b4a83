/*
 * Routes the process default uncaught-exception handler through FPExceptionHandler's delegate, and
 * logs which thread sets one. ENABLED is fixed when the class loads.
 */
package com.valmelix.transformer.wrapper;

import com.valmelix.logger.FPExceptionHandler;
import com.valmelix.logger.Logger;

public final class ExceptionHandlerWrappers {
	private static final String EXCEPTION_HANDLER_TAG = "ExceptionHandlerWrappers";

	/**
	 * Computed once at class initialisation; isEnabled returns false, so ENABLED is false.
	 */
	public static final boolean ENABLED = isEnabled();

	private ExceptionHandlerWrappers() {
		// this class is not supposed to be instantiated or extend

	}

	/**
	 * Only the thread name is logged; the handler argument is not used.
	 */
	public static void logDefaultHandlerSet(Thread thread, Thread.UncaughtExceptionHandler exceptionHandler) {
		Logger.d(EXCEPTION_HANDLER_TAG, "setDefaultUncaughtExceptionHandler called on " + thread.getName());
	}

	public static void setDefaultHandler(Thread.UncaughtExceptionHandler handler) {
		// The handler becomes FPExceptionHandler's delegate;
		// Thread.setDefaultUncaughtExceptionHandler is not called here.
		FPExceptionHandler.setDelegate(handler);
	}

	public static Thread.UncaughtExceptionHandler getDefaultHandler() {
		return FPExceptionHandler.getDelegate();
	}

	public static boolean isEnabled() {
		return false;
	}
}
