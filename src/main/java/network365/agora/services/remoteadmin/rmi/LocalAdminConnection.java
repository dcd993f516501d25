/*
 * Wraps a RemoteAdminConnection behind the AdminConnection interface; accounts are opened, created
 * and deleted through it. Each account the remote side returns is wrapped in a new
 * LocalAdminAccount, and the enumerations come back as Iterators built here. As in the other local
 * wrappers, a null reference means closed and every method then refuses with an
 * AdminConnectionException.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAccount;
import network365.agora.api.admin.AdminConnection;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminException;
import network365.agora.utils.IteratorArrayEncDec;

public class LocalAdminConnection implements AdminConnection {

  /**
   * The remote connection all calls go to; close() sets it to null and every method tests it
   * first.
   */
  RemoteAdminConnection remoteConnection;



  public LocalAdminConnection(final RemoteAdminConnection session) {
    remoteConnection = session;
  }


  public AdminAccount openAccount(String name) throws AdminException {
    if (remoteConnection != null) {
      try {
        // Each open builds a new LocalAdminAccount, so opening one name twice gives two wrappers
        // that are closed separately, and closing this connection does not close them.
        RemoteAdminAccount remoteAccount = remoteConnection.openAccount(name);
        LocalAdminAccount localAccount = new LocalAdminAccount(remoteAccount);
        return localAccount;
      } catch (RemoteException re) {
        // In the three account methods a RemoteException becomes a plain AdminException with the
        // same text, whereas the enumeration methods below turn it into an
        // AdminConnectionException.
        throw new AdminException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }


  public void deleteAccount(String name) throws AdminException {
    if (remoteConnection != null) {
      try {
        remoteConnection.deleteAccount(name);
        return;
      } catch (RemoteException re) {
        throw new AdminException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }


  public AdminAccount createAccount(String name) throws AdminException {
    if (remoteConnection != null) {
      try {
        RemoteAdminAccount remoteAccount = remoteConnection.createAccount(name);
        LocalAdminAccount localAccount = new LocalAdminAccount(remoteAccount);
        return localAccount;
      } catch (RemoteException re) {
        throw new AdminException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }


  public Iterator enumerateAccounts() throws AdminConnectionException {
    if (remoteConnection != null) {
      try {
        // Accounts, address acceptors and message filters are each listed by a remote call whose
        // result IteratorArrayEncDec.toIterator turns into the returned Iterator.
        return IteratorArrayEncDec.toIterator(remoteConnection.enumerateAccounts());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }




  public Iterator getInstalledAddressAcceptors() throws AdminConnectionException {
    if (remoteConnection != null) {
      try {
        return IteratorArrayEncDec.toIterator(remoteConnection.getInstalledAddressAcceptors());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }

  public Iterator getInstalledMessageFilters() throws AdminConnectionException {
    if (remoteConnection != null) {
      try {
        return IteratorArrayEncDec.toIterator(remoteConnection.getInstalledMessageFilters());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else
      throw(new AdminConnectionException("Object closed by the user"));
  }

  public void close() throws AdminConnectionException {
    if (remoteConnection != null) {
      // Only the reference is dropped; accounts opened earlier keep their own remote references.
      remoteConnection = null;
      return;
    }
    else throw(new AdminConnectionException("Object closed by the user"));
  }

}
