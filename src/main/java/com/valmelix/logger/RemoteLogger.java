/*
 * Routes the app's log output to a separate log service. The constructor starts and binds that
 * service. Once it connects, the service returns a file descriptor that is handed to native code,
 * and from then on printLog writes through the native logger. Until then printLog uses
 * android.util.Log, or only returns the message length when Logger.sNOLOG is set. Because
 * useNativeLog is static, one successful connection switches every caller in the process to native
 * logging.
 */
package com.valmelix.logger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.valmelix.ManifestInfo;
import com.valmelix.locksmith.LockSmithWrapper;

public class RemoteLogger implements ServiceConnection {
    private static final String TAG = "RemoteLogger";
    /**
     * Set to true only after a descriptor has been passed to native code; nothing here sets it
     * back, including onServiceDisconnected.
     */
    private static boolean useNativeLog;
    public static native int nativeLog(int priority, String tag, String msg);
    private static native void nativeSetLogFD(int fd);
    public static native void nativeSetNoLog(boolean nologs);
    
    /**
     * Kept in a field so the descriptor object stays referenced after onServiceConnected returns.
     */
    private ParcelFileDescriptor logFd;
    private String packageName;

    public RemoteLogger(Context appContext) {
    	packageName = appContext.getPackageName();
        Log.e(TAG, "Initializing RemoteLogger");
        // The explicit class name targets another package. startService runs before bindService
        // with flags 0 because binding without BIND_AUTO_CREATE connects only to a service that is
        // already running.
        Intent intent = new Intent()
                .setClassName("com.valmelix.locksmith", "com.valmelix.logger.LogService");
        appContext.startService(intent);
        if (!appContext.bindService(intent, this, 0)) {
        	Log.e(TAG, "Failed to bind LogService");
        } else {
        	Log.e(TAG, "Successfully bound LogService");
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            // The package name identifies this app to the service when it asks for its own
            // descriptor.
            logFd = ILogService.Stub.asInterface(service).getLogFd(packageName);
            nativeSetLogFD(logFd.getFd());
            // Native logging starts only once there is a descriptor to write to.
            setUseNativeLog(true);
            nativeLog(Log.WARN, TAG, "RemoteLogger initialized");
            try {
            	// Reads LockSmithWrapper.appContext, so that field must already be set when the
            	// service connects.
            	Context context = LockSmithWrapper.appContext;
				PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String versionInfo = "Package name : " + pi.packageName + "\nVersion name : " + pi.versionName + "\nVersion code : " + pi.versionCode + "\nWrapping time: " + ManifestInfo.getWrappingTime() + "\nWrapping args: " + ManifestInfo.getWrappingArguments() + "\nOriginal Version Code: " + ManifestInfo.getVersionCode() + "\nOriginal Hash: " + ManifestInfo.getApkHash() + "\n";
				printLog(Log.INFO, "VersionInfo", versionInfo);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "Received NameNotFoundException while fetching version info of self??", e);
			}
        } catch (RemoteException e) {
            Log.e(TAG, "Received exception while connecting to service", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.e(TAG, "LogService disconnected");
    }

    public static int printLog(int priority, String tag, String msg) {
    	if (useNativeLog) 
    	{
			return nativeLog(priority, tag, msg);
		} else if(Logger.sNOLOG){
			// With logging disabled and no native path, nothing is written, but the message length
			// is returned as if it had been printed.
			return msg.length();
		}else {
			return Log.println(priority, tag, msg);
		}
	}
    
    private static void setUseNativeLog(boolean useNativeLog) {
		RemoteLogger.useNativeLog = useNativeLog;
	}
}
