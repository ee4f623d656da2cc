/*
 * Binder interface for a one-way sign-in result delivered to a client. The receiving side extends
 * Stub: onTransact unpacks a TRANSACTION_onResult parcel into onResult, and asInterface gives a
 * caller either the local object or a Proxy. Proxy writes the interface token and the three values
 * in the order Stub reads them. It sends them with FLAG_ONEWAY, so the sender does not wait and no
 * reply parcel is used.
 */
package app.ixdetor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback a client registers with the auth service, in the form AIDL generates for
 * {@code oneway interface AuthCallback { void onResult(int result, String token, String userId); }}.
 */
public interface AuthCallback extends IInterface {
    String DESCRIPTOR = "app.ixdetor.ipc.AuthCallback";

    void onResult(int result, String token, String userId) throws RemoteException;

    /** Base class of a client's callback object. */
    abstract class Stub extends Binder implements AuthCallback {
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the
            // caller and the callback share a process.
            attachInterface(this, DESCRIPTOR);
        }

        public static AuthCallback asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Calls within one process skip parceling, while a remote binder is wrapped in a
            // Proxy.
            return local instanceof AuthCallback ? (AuthCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks which interface the binder implements; the answer is its
            // descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onResult) {
                // Throws SecurityException if the parcel's token is not DESCRIPTOR, which rejects
                // a parcel meant for another interface.
                data.enforceInterface(DESCRIPTOR);
                // The read order (int, then two strings) must match the write order in
                // Proxy.onResult.
                onResult(data.readInt(), data.readString(), data.readString());
                // No reply is written, since the call is one-way.
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements AuthCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(int result, String token, String userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    data.writeString(token);
                    data.writeString(userId);
                    // reply is null because one-way calls return nothing; transact returns without
                    // waiting for onResult to run.
                    remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // finally recycles the parcel even when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
