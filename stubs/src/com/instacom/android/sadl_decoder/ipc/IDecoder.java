// Stand-in for the AIDL interface of the separate SADL decoder app (com.instacom.android.sadl_decoder, an outside
// app, not here), as AIDL generates it for a client: what helper/SadlDecoderClient calls (Stub.asInterface and
// decodeZaDl, which sends the 720-byte licence barcode to the app's DecoderService and reads back its Bundle).
// The app is not installed here, so the client finds no service to bind.
package com.instacom.android.sadl_decoder.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDecoder extends IInterface {

    Bundle decodeZaDl(byte[] data) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IDecoder {
        private static final String DESCRIPTOR = "com.instacom.android.sadl_decoder.ipc.IDecoder";
        static final int TRANSACTION_decodeZaDl = IBinder.FIRST_CALL_TRANSACTION;

        public static IDecoder asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDecoder) return (IDecoder) local;
            return new Proxy(binder);
        }

        private static class Proxy implements IDecoder {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle decodeZaDl(byte[] data) throws RemoteException {
                Parcel in = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    in.writeByteArray(data);
                    remote.transact(TRANSACTION_decodeZaDl, in, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    in.recycle();
                }
            }
        }
    }
}
