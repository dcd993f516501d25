/*
 * Wraps a RemoteAdminMessageFilter behind the AdminMessageFilter interface, following the same
 * closed check and exception mapping as the other local wrappers in this package. The filter's
 * name, type and description are read from the remote side on each call, attributes are listed as
 * an Iterator built here, and attribute info and values come back as received. close() only drops
 * the reference.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminMessageFilter;
import network365.agora.utils.IteratorArrayEncDec;

/**
 * Provides the client eyes on a remote message filter and does the following:
 * <UL>
 *   <Li>Terminate remote exceptions with something the clients are prepared to deal with.
 * </UL>
 *
 */

public class LocalAdminMessageFilter implements AdminMessageFilter {

  /**
   * Null after close() or when built from null; package access lets other classes in this package
   * see and set it too.
   */
  RemoteAdminMessageFilter remoteMessageFilter;

  /**
   * Builds a local filter given a remote one.
   */


  public LocalAdminMessageFilter(final RemoteAdminMessageFilter filter) {
    // The filter is stored without a null check, so a null argument gives an already closed
    // wrapper.
    remoteMessageFilter = filter;
  }


  /**
   * Each method refuses when closed; otherwise it forwards the call. Any RemoteException is
   * replaced by an AdminConnectionException that holds only the text of its nested cause (or of
   * the RemoteException itself when it has none), without chaining it.
   */
  public String getName() throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        return remoteMessageFilter.getName();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setDescription(String desc) throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // The description is forwarded as given, null included, with nothing kept locally;
        // getDescription always reads it back from the remote filter.
        remoteMessageFilter.setDescription(desc);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public  String getDescription() throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        return remoteMessageFilter.getDescription();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public  String getType() throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // Name and type are fetched remotely on every call rather than cached at construction, so
        // after close() neither can be read.
        return remoteMessageFilter.getType();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public Iterator enumerateAttributes() throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // The remote result is turned into an Iterator by IteratorArrayEncDec.toIterator; only a
        // RemoteException is mapped, anything else passes through.
        return IteratorArrayEncDec.toIterator(remoteMessageFilter.enumerateAttributes());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public AdminAttributeInfo getAttributeInfo(String name) throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // Attribute info is returned unwrapped, so it is outside this wrapper's closed check.
        AdminAttributeInfo info = remoteMessageFilter.getAttributeInfo(name);
        return info;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public  Object getAttribute(String name) throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // The value is returned as received; checking its type is left to the caller.
        Object obj = remoteMessageFilter.getAttribute(name);
        return obj;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public  void setAttribute(String name, Object obj) throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      try {
        // The value is forwarded without a local check against the attribute's readable or
        // writable flags.
        remoteMessageFilter.setAttribute(name, obj);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public void close() throws AdminConnectionException {
    if (remoteMessageFilter != null) {
      // Nothing is sent to the remote filter; the field is only cleared, so a second close throws
      // the closed-object exception.
      remoteMessageFilter = null;
      return;
    } else throw(new AdminConnectionException("Object closed by the user"));
  }
}
