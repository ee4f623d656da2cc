/*
 * Server side of the auth service binder, plus the client-side Proxy. onTransact checks each
 * parcel's interface token, turns a passed binder into an AuthCallback, and calls the abstract
 * registerCallback, unregisterCallback or signIn that the service implements. Proxy writes the
 * same layout, blocks on each call, then rethrows any exception written into the reply. signIn's
 * broad throws clause is narrowed on the way back: runtime exceptions pass through writeException,
 * and checked ones become IllegalStateException carrying only the message.
 */
package app.ixdetor.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The auth service's binder, in the form AIDL generates for
 * {@code interface AuthService { void registerCallback(AuthCallback cb); void unregisterCallback(AuthCallback cb); void signIn(); }}.
 * A client registers its callback, then requests the sign-in, whose result reaches every callback.
 */
public abstract class AuthStub extends Binder implements AuthService {
    public static final String DESCRIPTOR = "app.ixdetor.ipc.AuthService";
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; Proxy and onTransact
     * must agree on them.
     */
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_signIn = IBinder.FIRST_CALL_TRANSACTION + 2;

    public AuthStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /** The service as a client sees it: the object itself in process, a proxy across processes. */
    public static AuthService asInterface(IBinder binder) {
        if (binder == null) return null;
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof AuthService ? (AuthService) local : new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION -> {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Both callback calls share one parcel layout, a single strong binder, and differ only
            // in which method receives it.
            case TRANSACTION_registerCallback, TRANSACTION_unregisterCallback -> {
                data.enforceInterface(DESCRIPTOR);
                // A null binder gives a null callback, which is passed on as it is.
                AuthCallback callback = AuthCallback.Stub.asInterface(data.readStrongBinder());
                if (code == TRANSACTION_registerCallback) registerCallback(callback);
                else unregisterCallback(callback);
                // Writing no exception lets the Proxy's readException return normally.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_signIn -> {
                data.enforceInterface(DESCRIPTOR);
                try {
                    signIn();
                    reply.writeNoException();
                } catch (RuntimeException e) {
                    // Runtime exceptions go back to the caller through the reply, where
                    // readException rethrows them.
                    reply.writeException(e);
                } catch (Exception e) {
                    // A checked exception is replaced by an IllegalStateException with the same
                    // message; its original type and cause do not cross the binder.
                    reply.writeException(new IllegalStateException(e.getMessage()));
                }
                return true;
            }
            default -> {
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    private static final class Proxy implements AuthService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private void call(int code, AuthCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // signIn carries no binder, while the two callback calls write the callback's
                // binder, or null.
                if (code != TRANSACTION_signIn) data.writeStrongBinder(callback == null ? null : callback.asBinder());
                // Flags 0 make this a blocking two-way call, so the reply can be read afterwards.
                remote.transact(code, data, reply, 0);
                // Rethrows an exception the service wrote with writeException; after
                // writeNoException it returns normally.
                reply.readException();
            } finally {
                // Both parcels are recycled even if transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void registerCallback(AuthCallback callback) throws RemoteException {
            call(TRANSACTION_registerCallback, callback);
        }

        @Override
        public void unregisterCallback(AuthCallback callback) throws RemoteException {
            call(TRANSACTION_unregisterCallback, callback);
        }

        @Override
        public void signIn() throws RemoteException {
            call(TRANSACTION_signIn, null);
        }
    }
}
