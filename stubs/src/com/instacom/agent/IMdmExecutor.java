// Stand-in for the MDM agent's AIDL interface (an outside app on managed devices, not available here).
// Only what the app calls: the agent's service (action "MdmExecutor") hands out this binder, and the
// start asks it for the device's IMEI when Android does not give it to the app. No agent is installed
// here, so binding finds no service and the start goes on to the login screen.
package com.instacom.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmExecutor extends IInterface {

    String getImei() throws RemoteException;

    abstract class Stub extends Binder implements IMdmExecutor {
        private static final String DESCRIPTOR = "com.instacom.agent.IMdmExecutor";
        static final int TRANSACTION_getImei = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdmExecutor asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMdmExecutor) return (IMdmExecutor) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_getImei) {
                data.enforceInterface(DESCRIPTOR);
                String imei = getImei();
                reply.writeNoException();
                reply.writeString(imei);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMdmExecutor {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getImei() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getImei, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
