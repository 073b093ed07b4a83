/*
 * Defines a Binder interface with one call, getLogFd, which maps a package name to a file
 * descriptor. Stub serves the call: onTransact checks the interface token, reads the name, runs
 * the implementation and writes the descriptor back. asInterface hands out the local object when
 * the binder is in this process, or else a Proxy that sends the same call across. Both sides must
 * use the same order: token, then string, then exception header, then typed object.
 */
package com.valmelix.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * LockSmith's log service, as its AIDL interface would generate it: hands a package the file
 * descriptor its log goes to.
 */
public interface ILogService extends IInterface {
    ParcelFileDescriptor getLogFd(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ILogService {
        private static final String DESCRIPTOR = "com.valmelix.logger.ILogService";
        static final int TRANSACTION_getLogFd = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILogService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Inside this process this finds the Stub itself, so calls skip Parcel marshalling.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILogService ? (ILogService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getLogFd) {
                // Other codes, such as Binder's built-in ones, get the default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the caller wrote a different token.
            data.enforceInterface(DESCRIPTOR);
            ParcelFileDescriptor fd = getLogFd(data.readString());
            reply.writeNoException();
            // With this flag the descriptor is closed once written as a reply, and a null
            // descriptor is written as a null marker.
            reply.writeTypedObject(fd, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }

        private static final class Proxy implements ILogService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ParcelFileDescriptor getLogFd(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    remote.transact(TRANSACTION_getLogFd, data, reply, 0);
                    // Rethrows any exception the service wrote in place of a result.
                    reply.readException();
                    return reply.readTypedObject(ParcelFileDescriptor.CREATOR);
                } finally {
                    // Recycled in finally, so the pooled Parcels go back even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
