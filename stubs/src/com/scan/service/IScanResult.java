/*
 * Stand-in for the AIDL callback of the BH84 handheld's scan service (see IScan): the service calls
 * onListener with each decoded barcode, as text and as raw bytes.
 */
package com.scan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanResult extends IInterface {

    void onListener(String result, byte[] bytes) throws RemoteException;

    /**
     * No onTransact: remote calls never reach onListener.
     */
    abstract class Stub extends Binder implements IScanResult {
        private static final String DESCRIPTOR = "com.scan.service.IScanResult";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
