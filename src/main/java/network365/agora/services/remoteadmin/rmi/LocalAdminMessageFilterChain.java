/*
 * Client-side adapter that presents a remote filter chain through the AdminMessageFilterChain API
 * by forwarding each call to an RMI stub. Every operation first checks that the stub is still
 * held, then delegates and turns any RemoteException into an AdminConnectionException that carries
 * only the text of its cause. Filters returned by the remote side come back wrapped in
 * LocalAdminMessageFilter, and name arrays are turned into Iterators through IteratorArrayEncDec.
 * Once close() drops the stub, every later call fails with the same closed-object error, including
 * a second close().
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminException;
import network365.agora.api.admin.AdminMessageFilter;
import network365.agora.api.admin.AdminMessageFilterChain;
import network365.agora.utils.IteratorArrayEncDec;

public class LocalAdminMessageFilterChain implements AdminMessageFilterChain {
  /**
   * Stub for the server-side chain; null means closed, and every method tests it before use. It is
   * package-private, so other classes in this package can also read or replace it.
   */
  RemoteAdminMessageFilterChain remoteFilterChain;

  public LocalAdminMessageFilterChain(
      RemoteAdminMessageFilterChain remoteFilterChain) {
    // A null argument is accepted and leaves the wrapper closed from the start, so each call then
    // throws the closed-object error.
    this.remoteFilterChain = remoteFilterChain;
  }

  /**
   * This body raises only AdminConnectionException, for a failed remote call or a closed wrapper,
   * although the signature declares the wider AdminException.
   */
  public AdminMessageFilter createRoutingMessageFilter(String filterName,
      String routingMessageFilterType) throws AdminException {
    // A null stub means close() has run or the constructor got null; the else branch then reports
    // the chain as closed without making a remote call.
    if (remoteFilterChain != null) {
      try {
        RemoteAdminMessageFilter remoteFilter = null;
        remoteFilter = remoteFilterChain.createRoutingMessageFilter(filterName,
            routingMessageFilterType);
        // Each call builds a new local wrapper around the returned stub, so two calls for the same
        // name yield two distinct objects.
        AdminMessageFilter filter = new LocalAdminMessageFilter(remoteFilter);
        return filter;
      } catch (RemoteException re) {
        // Only the text of the remote cause (or of the exception itself when it has no cause) is
        // carried into the new exception. Its type and stack trace are dropped.
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public AdminMessageFilter openRoutingMessageFilter(String filterName)
      throws AdminException {
    if (remoteFilterChain != null) {
      try {
        RemoteAdminMessageFilter remoteFilter = null;
        // As in create, the remote filter is wrapped before it is returned, so callers only ever
        // see the local AdminMessageFilter type.
        remoteFilter = remoteFilterChain.openRoutingMessageFilter(filterName);
        AdminMessageFilter filter = new LocalAdminMessageFilter(remoteFilter);
        return filter;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public void deleteRoutingMessageFilter(String filterName)
      throws AdminException {
    if (remoteFilterChain != null) {
      try {
        remoteFilterChain.deleteRoutingMessageFilter(filterName);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public Iterator enumerateRoutingMessageFilters()
      throws AdminConnectionException {
    if (remoteFilterChain != null) {
      try {
        String[] filters = remoteFilterChain.enumerateRoutingMessageFilters();
        // The remote side sends the names as a plain String array, and toIterator adapts it to the
        // Iterator that the interface returns.
        return IteratorArrayEncDec.toIterator(filters);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * The array from the remote call is returned with no conversion, unlike the enumerate methods,
   * which hand out Iterators.
   */
  public String[] getOrdering() throws AdminConnectionException {
    if (remoteFilterChain != null) {
      try {
        return remoteFilterChain.getOrdering();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * No check is made on the array here; it is passed to the remote chain as given, and a null or
   * unknown name is left to that call.
   */
  public void setOrdering(String[] filterNames) throws AdminConnectionException {
    if (remoteFilterChain != null) {
      try {
        remoteFilterChain.setOrdering(filterNames);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public Iterator enumerateAttributes() throws AdminConnectionException {
    if (remoteFilterChain != null) {
      try {
        String[] attrs = remoteFilterChain.enumerateAttributes();
        return IteratorArrayEncDec.toIterator(attrs);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  public AdminAttributeInfo getAttributeInfo(String attributeName)
      throws AdminConnectionException {
    if (remoteFilterChain != null) {
      try {
        AdminAttributeInfo attrInfo = null;
        attrInfo = remoteFilterChain.getAttributeInfo(attributeName);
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
    if (remoteFilterChain != null) {
      try {
        Object obj = null;
        obj = remoteFilterChain .getAttribute(attributeName);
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
    if (remoteFilterChain != null) {
      try {
        remoteFilterChain.setAttribute(attributeName, attributeValue);
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }

  /**
   * Closing only drops the local reference and makes no remote call, so the server-side object is
   * not contacted; a second close() finds null and throws.
   */
  public void close() throws AdminConnectionException {
    if (remoteFilterChain != null) {
      remoteFilterChain = null;
    } else {
      throw new AdminConnectionException("Object closed by the user");
    }
  }
}
