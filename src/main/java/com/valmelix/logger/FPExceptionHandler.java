/*
 * Installs one process-wide uncaught exception handler. On an uncaught exception it logs the
 * error, flushes logs, may pass the error to a delegate, and then kills the process.
 * installDefault wraps whatever default handler was present and skips installation when ours is
 * already the default. setDelegate, getDelegate and getNoOpHandler call installDefault when no
 * instance exists yet, so instance is set before they use it. All static accessors synchronize on
 * the class.
 */
package com.valmelix.logger;

import java.lang.Thread.UncaughtExceptionHandler;

import com.valmelix.transformer.wrapper.ExceptionHandlerWrappers;

/**
 * Process-wide default handler: logs the uncaught exception, optionally hands it to a delegate,
 * and then kills the process.
 */
public final class FPExceptionHandler implements UncaughtExceptionHandler {
    private static final String TAG = "FPExceptionHandler";

    /**
     * Singleton created by getInstance; once it exists, the handler passed on later calls is
     * ignored.
     */
    private static FPExceptionHandler instance;

    private final Thread.UncaughtExceptionHandler originalHandler;
    
    private Thread.UncaughtExceptionHandler delegate;
    private Thread.UncaughtExceptionHandler noOpHandler;

    private FPExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    public static void installDefault() {
        UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler != null) {
            Logger.d(TAG, "Current handler=" + currentHandler.getClass());
        }

        // Keeps repeated calls from wrapping our own handler, so only one instance is ever
        // installed as the default.
        if (!(currentHandler instanceof FPExceptionHandler))
        {
            UncaughtExceptionHandler defaultHandler = FPExceptionHandler.getInstance(currentHandler);
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    /**
     * Example: a first call with handler A stores A; a second call with B returns the same
     * instance, still holding A.
     */
    public static synchronized UncaughtExceptionHandler getInstance(UncaughtExceptionHandler originalHandler) {
        if (instance == null) {
            instance = new FPExceptionHandler(originalHandler);
        }
        return instance;
    }
    
    public static synchronized void setDelegate(UncaughtExceptionHandler delegate){
    	
    	if(instance == null)
		{
			FPExceptionHandler.installDefault();
		}
    	
    	instance.delegate = delegate;
    	
    }
    
    /**
     * Never returns null: without a delegate it returns a shared do-nothing handler, so callers
     * can invoke the result directly.
     */
    public static synchronized UncaughtExceptionHandler getDelegate(){
    	
    	
    	if(instance == null)
		{
			FPExceptionHandler.installDefault();
		}
    	
    	if(instance.delegate != null){
    		return instance.delegate;
    	}
    	else {
    		return getNoOpHandler();
    	}
    	
    }
    
    private static synchronized UncaughtExceptionHandler getNoOpHandler(){

    	if(instance == null)
		{
			FPExceptionHandler.installDefault();
		}
    	
    	// Created lazily once and reused by every later call.
    	if(instance.noOpHandler == null){
    		
    		instance.noOpHandler = new UncaughtExceptionHandler() {
    			
    			@Override
    			public void uncaughtException(Thread thread, Throwable ex) {
    				// NO OP.
    			}
    		};
    		
    	}
    	
    	return instance.noOpHandler;
    	
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(TAG, ex.getMessage(), ex);
        // Logs are flushed before the kill because killProcess ends the process without further
        // cleanup.
        Logger.flushLogs();

        // In both branches the process is killed; the flag only decides whether a set delegate
        // runs first.
        if (ExceptionHandlerWrappers.isEnabled()) {
        	
        	if(delegate != null){
        		delegate.uncaughtException(thread, ex);
        	}
        	
        	android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

}
