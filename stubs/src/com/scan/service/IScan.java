/*
 * Stand-in for the AIDL interface of the BH84 handheld's scan service (an app of the device maker,
 * bound by the action "com.scan.service"; no registry serves it). Written as the Java the AIDL
 * compiler would give, with only the members the app calls; the service itself runs outside the
 * app (a test binds its own implementation of Stub).
 */
package com.scan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScan extends IInterface {

    void init() throws RemoteException;

    void scan() throws RemoteException;

    void close() throws RemoteException;

    void setOnResultListener(IScanResult listener) throws RemoteException;

    abstract class Stub extends Binder implements IScan {
        private static final String DESCRIPTOR = "com.scan.service.IScan";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's interface when it runs in this process; null when there is none. */
        public static IScan asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Unlike AIDL's generated code, a remote binder gives null here, not a proxy.
            return local instanceof IScan ? (IScan) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
