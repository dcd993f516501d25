/*
 * Wraps a RemoteAdminAddressAcceptor behind the AdminAddressAcceptor interface, in the same way as
 * the local account wrapper. Every method first tests the held reference, refusing with an
 * AdminConnectionException once it is null, and otherwise forwards the call, turning any
 * RemoteException into an AdminConnectionException. Attribute enumerations are turned into
 * Iterators here; names, types, descriptions and attribute values come back as received. close()
 * drops the reference only.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAddressAcceptor;
import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.utils.IteratorArrayEncDec;

/**
 * @see AdminAddressAcceptor
 */

public class LocalAdminAddressAcceptor implements AdminAddressAcceptor {

  /**
   * Target of every forwarded call; null marks the closed state and is tested before each one.
   */
  RemoteAdminAddressAcceptor remoteAddressAcceptor;

  public LocalAdminAddressAcceptor(final RemoteAdminAddressAcceptor acceptor) {
    // A null acceptor is stored as is, giving an object that is closed from the start.
    remoteAddressAcceptor = acceptor;
  }

  public String getName() throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        return remoteAddressAcceptor.getName();
      } catch (RemoteException re) {
        // Only the nested cause's text survives, or the RemoteException's own text when it has no
        // cause. The RemoteException itself is not chained, so its stack trace is lost.
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setDescription(String desc) throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        // The description is forwarded without checks, null included.
        remoteAddressAcceptor.setDescription(desc);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public String getDescription() throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        return remoteAddressAcceptor.getDescription();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  /**
   * The type text comes straight from the remote acceptor on every call; nothing is cached, so
   * after close() even the name and type can no longer be read.
   */
  public String getType() throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        return remoteAddressAcceptor.getType();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public Iterator enumerateAttributes() throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        // The remote result is converted into an Iterator by IteratorArrayEncDec.toIterator; only
        // a RemoteException is mapped, and other exceptions, from the call or the conversion, pass
        // through.
        return IteratorArrayEncDec.toIterator(remoteAddressAcceptor.enumerateAttributes());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public AdminAttributeInfo getAttributeInfo(String name) throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        // Attribute info is returned without a wrapper, so it is not subject to this acceptor's
        // closed check.
        AdminAttributeInfo info = remoteAddressAcceptor.getAttributeInfo(name);
        return info;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public Object getAttribute(String name) throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        Object obj = remoteAddressAcceptor.getAttribute(name);
        return obj;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setAttribute(String name, Object obj) throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      try {
        // The value is forwarded without a local check against the attribute's writable flag.
        remoteAddressAcceptor.setAttribute(name, obj);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public void close() throws AdminConnectionException {
    if (remoteAddressAcceptor != null) {
      // Clearing the field is the whole of closing: nothing is sent to the remote acceptor, and a
      // second close throws like any other call.
      remoteAddressAcceptor = null;
      return;
    } else throw(new AdminConnectionException("Object closed by the user"));
  }
}
