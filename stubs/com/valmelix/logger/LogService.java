/*
 * Stand-in for the LockSmith app's log service (the device's management client, not available):
 * hands each package a file descriptor of its log file, <log.dir>/<package>.log from
 * LockSmithSettings (the service's files folder when log.dir is empty).
 */
package com.valmelix.logger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.valmelix.locksmith.LockSmithSettings;

import java.io.File;
import java.io.FileNotFoundException;

public class LogService extends Service {
    private final ILogService.Stub binder = new ILogService.Stub() {
        @Override
        public ParcelFileDescriptor getLogFd(String packageName) throws RemoteException {
            try {
                return ParcelFileDescriptor.open(logFile(packageName), ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND);
            } catch (FileNotFoundException e) {
                throw new RemoteException(e.getMessage());
            }
        }
    };

    /** The package's log file. */
    public File logFile(String packageName) {
        String dir = LockSmithSettings.get().getProperty("log.dir", "");
        File folder = dir.isEmpty() ? getFilesDir() : new File(dir);
        folder.mkdirs();
        return new File(folder, packageName + ".log");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
