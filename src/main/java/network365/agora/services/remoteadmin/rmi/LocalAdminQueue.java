/*
 * Client-side adapter that presents a remote queue through the AdminQueue API by forwarding each
 * call to an RMI stub. Each method checks that the stub is still held, delegates, and rethrows any
 * RemoteException as an AdminConnectionException built from the text of its cause. Acceptors
 * returned by the remote queue are wrapped in LocalAdminAddressAcceptor, and name lists arrive as
 * String arrays that IteratorArrayEncDec turns into Iterators. After close() clears the stub,
 * every method throws the closed-object error, including close() itself.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAddressAcceptor;
import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminException;
import network365.agora.api.admin.AdminQueue;
import network365.agora.utils.IteratorArrayEncDec;

public class LocalAdminQueue implements AdminQueue {
  /**
   * Stub for the server-side queue; null marks this wrapper as closed. It is package-private
   * rather than private.
   */
  RemoteAdminQueue remoteQueue;

  public LocalAdminQueue(RemoteAdminQueue remoteQueue) {
    // Passing null is allowed and yields a wrapper that behaves as if it were already closed.
    this.remoteQueue = remoteQueue;
  }

  public String getName() throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        return remoteQueue.getName();
      } catch (RemoteException re) {
        // When the exception has a nested cause, only that cause's toString() becomes the message;
        // otherwise the RemoteException's own toString() is used. For example, a cause of
        // IllegalStateException("busy") gives the message "java.lang.IllegalStateException: busy".
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public void setDescription(String desc) throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        remoteQueue.setDescription(desc);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public String getDescription() throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        return remoteQueue.getDescription();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * This body raises only AdminConnectionException; the broader AdminException in the signature is
   * declared but never thrown here.
   */
  public AdminAddressAcceptor createAcceptor(String acceptorName,
      String acceptorType) throws AdminException {
    if (remoteQueue != null) {
      try {
        RemoteAdminAddressAcceptor remoteAcceptor = null;
        remoteAcceptor = remoteQueue.createAcceptor(acceptorName, acceptorType);
        // The new acceptor wrapper holds its own stub, so closing this queue wrapper later does
        // not touch acceptors that have already been returned.
        AdminAddressAcceptor acceptor = new LocalAdminAddressAcceptor(
            remoteAcceptor);
        return acceptor;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public AdminAddressAcceptor openAcceptor(String acceptorName)
      throws AdminException {
    if (remoteQueue != null) {
      try {
        RemoteAdminAddressAcceptor remoteAcceptor = null;
        remoteAcceptor = remoteQueue.openAcceptor(acceptorName);
        // Each call returns a fresh wrapper, even for a name that was opened before.
        AdminAddressAcceptor acceptor = new LocalAdminAddressAcceptor(
            remoteAcceptor);
        return acceptor;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * No local state tracks acceptors, so deleting one leaves wrappers from earlier openAcceptor
   * calls as they are; their later calls depend on the remote side.
   */
  public void deleteAcceptor(String acceptorName) throws AdminException {
    if (remoteQueue != null) {
      try {
        remoteQueue.deleteAcceptor(acceptorName);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public Iterator enumerateAcceptors() throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        String[] acceptors = remoteQueue.enumerateAcceptors();
        // toIterator adapts the remote String array to the Iterator type that the interface
        // returns.
        return IteratorArrayEncDec.toIterator(acceptors);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public Iterator enumerateAttributes() throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        String[] strArray = remoteQueue.enumerateAttributes();
        return IteratorArrayEncDec.toIterator(strArray);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public AdminAttributeInfo getAttributeInfo(String attributeName)
      throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        AdminAttributeInfo attrInfo;
        // Each lookup is a separate remote round trip; nothing is cached in this wrapper.
        attrInfo = remoteQueue.getAttributeInfo(attributeName);
        return attrInfo;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public Object getAttribute(String attributeName)
      throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        Object obj;
        obj = remoteQueue.getAttribute(attributeName);
        return obj;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public void setAttribute(String attributeName, Object attributeValue)
      throws AdminConnectionException {
    if (remoteQueue != null) {
      try {
        // The value is sent over RMI, so it must be serializable or a remote object for the call
        // to succeed; otherwise the resulting RemoteException is converted like any other.
        remoteQueue.setAttribute(attributeName, attributeValue);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * Clearing the reference is all that closing does; the remote queue receives no call, and
   * calling close() again throws.
   */
  public void close() throws AdminConnectionException {
    if (remoteQueue != null) {
      remoteQueue = null;
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }
}
