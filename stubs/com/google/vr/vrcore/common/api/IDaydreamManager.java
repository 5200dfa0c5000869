// Stand-in for VrCore's AIDL interface com.google.vr.vrcore.common.api.IDaydreamManager (not served):
// the Daydream manager of the VrCore service, with its Binder stub and proxy.
package com.google.vr.vrcore.common.api;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDaydreamManager extends IInterface {
    void registerDaydreamIntent(PendingIntent pendingIntent) throws RemoteException;

    void unregisterDaydreamIntent() throws RemoteException;

    abstract class Stub extends Binder implements IDaydreamManager {
        private static final String DESCRIPTOR = "com.google.vr.vrcore.common.api.IDaydreamManager";
        static final int TRANSACTION_registerDaydreamIntent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterDaydreamIntent = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDaydreamManager asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDaydreamManager) return (IDaydreamManager) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_registerDaydreamIntent:
                    data.enforceInterface(DESCRIPTOR);
                    registerDaydreamIntent(PendingIntent.readPendingIntentOrNullFromParcel(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterDaydreamIntent:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterDaydreamIntent();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDaydreamManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerDaydreamIntent(PendingIntent pendingIntent) throws RemoteException {
                call(TRANSACTION_registerDaydreamIntent, pendingIntent, true);
            }

            @Override
            public void unregisterDaydreamIntent() throws RemoteException {
                call(TRANSACTION_unregisterDaydreamIntent, null, false);
            }

            private void call(int code, PendingIntent pendingIntent, boolean withIntent)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withIntent) PendingIntent.writePendingIntentOrNullToParcel(pendingIntent, data);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
