package network365.agora.connector.appsdk.rmi;

import java.rmi.RemoteException;

import network365.agora.api.ConnectionException;

/** Convert RemoteExceptions into ConnectionExceptions */
class RmiException {

    /**
     * Unwraps one level only: a ConnectionException is rethrown when it sits inside a
     * RemoteException nested in ex. Otherwise the exception is wrapped. This method always throws.
     */
    static final void rethrowAsConnectionException(RemoteException ex)
                        throws ConnectionException {
        // If the RemoteException contains a nested ConnectionException then
        // rethrow this instead of just wrapping the remote exception in a new
        // connection exception
        Throwable t = ex.detail;
        if (t != null && t instanceof RemoteException) {
            ex = (RemoteException) t;
            t = ex.detail;
            if (t instanceof ConnectionException) {
                throw (ConnectionException) t;
            }
        }
        throw new ConnectionException("Remote exception", ex);
    }
}
