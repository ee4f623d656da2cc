/*
 * The calls a client makes on the auth service: add or remove a result callback, and start
 * sign-in, which may throw any checked exception.
 */
package app.ixdetor.ipc;

import android.os.IInterface;
import android.os.RemoteException;

/** The auth service's calls (see AuthStub). */
public interface AuthService extends IInterface {
    void registerCallback(AuthCallback callback) throws RemoteException;

    void unregisterCallback(AuthCallback callback) throws RemoteException;

    void signIn() throws Exception;
}
