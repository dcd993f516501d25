/*
 * Wraps a RemoteAdminAccount behind the AdminAccount interface so that clients never handle
 * RemoteException. Each method first tests the held reference: null means the object was closed
 * and the call fails with an AdminConnectionException, otherwise the call is forwarded and any
 * RemoteException is turned into an AdminConnectionException. Queues and filter chains returned by
 * the remote account are wrapped in new local objects, enumerations are turned into Iterators
 * here, and attribute data is passed back as received. close() only drops the reference, after
 * which every method, close included, refuses.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.util.Iterator;

import network365.agora.api.admin.AdminAccount;
import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminException;
import network365.agora.api.admin.AdminMessageFilterChain;
import network365.agora.api.admin.AdminQueue;
import network365.agora.utils.IteratorArrayEncDec;

/**
 * Provides the client eyes on a remote account and does the following:
 * <UL>
 *   <Li>Terminate remote exceptions with something the clients are prepared to deal with.
 * </UL>
 *
 * @see AdminAccount
 */

public class LocalAdminAccount implements AdminAccount {

  /**
   * The remote account all calls go to; null is the closed state that every method checks first.
   * It has package access, so classes in this package can also read or replace it.
   */
  RemoteAdminAccount remoteAccount;

  /**
   * Builds a local account given a remote one.
   */

  public LocalAdminAccount(final RemoteAdminAccount account) {
    // No null check is made, so passing null builds an account that is closed from the start and
    // whose every method, close included, throws.
    remoteAccount = account;
  }

  public void setPassword(final String password)
  throws AdminConnectionException {
    // The password is forwarded as given, with no local check, so null or empty values reach the
    // remote account unchanged.
    if (remoteAccount != null) {
      try {
        remoteAccount.setPassword(password);
        return;
      } catch (RemoteException re) {
        // Only the text of the nested cause, or of the RemoteException when it has none, is kept.
        // The RemoteException and its stack trace are not chained to the new exception.
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public String getDisplayName()
  throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // Whatever the remote account returns is passed back as is, null included; nothing is
        // cached, so each call is a fresh remote call.
        return remoteAccount.getDisplayName();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setDisplayName(final String name)
  throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.setDisplayName(name);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public  String getDescription() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        return remoteAccount.getDescription();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setDescription(String desc) throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.setDescription(desc);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  /**
   * enable, disable and isEnabled keep no local flag; the state lives on the remote side, so
   * isEnabled asks it on every call.
   */
  public void enable() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.enable();
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void disable() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.disable();
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public boolean isEnabled() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        return remoteAccount.isEnabled();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  /**
   * The persistence switch follows the same pattern as enable and disable: it is applied remotely
   * and read back remotely by isMessagePersistenceEnabled, with nothing cached here.
   */
  public void enableMessagePersistence() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.enableMessagePersistence();
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void disableMessagePersistence() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        remoteAccount.disableMessagePersistence();
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public boolean isMessagePersistenceEnabled() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        return remoteAccount.isMessagePersistenceEnabled();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setBaseMessagePersistenceLevel(int level) throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // The level is forwarded without a range check, so any int, negative values included, is
        // sent on and whatever limits apply are not enforced here.
        remoteAccount.setBaseMessagePersistenceLevel(level);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public int getBaseMessagePersistenceLevel() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        return remoteAccount.getBaseMessagePersistenceLevel();
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public AdminQueue createQueue(String name) throws AdminException {
    if (remoteAccount != null) {
      try {
        // Only RemoteException is caught; any other exception from the remote call or from
        // building the wrapper passes through unchanged.
        RemoteAdminQueue remoteQueue = remoteAccount.createQueue(name);
        // Each call builds a new LocalAdminQueue around the returned remote queue, so two calls
        // give two separate wrappers, and closing this account does not touch them.
        AdminQueue queue = new LocalAdminQueue(remoteQueue);
        return queue;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public AdminQueue openQueue(String name) throws AdminException {
    if (remoteAccount != null) {
      try {
        RemoteAdminQueue remoteQueue = remoteAccount.openQueue(name);
        // Whatever openQueue returns, null included, is wrapped without a check.
        AdminQueue queue = new LocalAdminQueue(remoteQueue);
        return queue;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public void deleteQueue(final String name) throws AdminException {
    if (remoteAccount != null) {
      try {
        // Deletion goes by name only; queue wrappers already handed out are not closed here.
        remoteAccount.deleteQueue(name);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public Iterator enumerateQueues() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // The remote enumeration result is passed to IteratorArrayEncDec.toIterator and the
        // Iterator it builds is returned to the caller.
        return IteratorArrayEncDec.toIterator(remoteAccount.enumerateQueues());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public AdminMessageFilterChain openPreRoutingMessageFilterChain()
  throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        RemoteAdminMessageFilterChain remoteChain =
          remoteAccount.openPreRoutingMessageFilterChain();
        // A new LocalAdminMessageFilterChain wraps the pre-routing chain on each call, so repeated
        // opens give separate wrappers.
        AdminMessageFilterChain chain = new LocalAdminMessageFilterChain(remoteChain);
        return chain;

      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  /**
   * Same as the pre-routing method, but each call asks the remote account for the post-routing
   * chain.
   */
  public AdminMessageFilterChain openPostRoutingMessageFilterChain()
  throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        RemoteAdminMessageFilterChain remoteChain =
          remoteAccount.openPostRoutingMessageFilterChain();
        AdminMessageFilterChain chain = new LocalAdminMessageFilterChain(remoteChain);
        return chain;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public Iterator enumerateAttributes() throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        return IteratorArrayEncDec.toIterator(remoteAccount.enumerateAttributes());
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public AdminAttributeInfo getAttributeInfo(String name) throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // Unlike queues and filter chains, the attribute info is returned as received, without a
        // local wrapper, so its methods are not behind the closed check of this class.
        AdminAttributeInfo info = remoteAccount.getAttributeInfo(name);
        return info;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public Object getAttribute(String name) throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // The attribute value is returned as received; its runtime type is left for the caller to
        // check.
        Object obj = remoteAccount.getAttribute(name);
        return obj;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }

  public void setAttribute(String name, Object obj) throws AdminConnectionException {
    if (remoteAccount != null) {
      try {
        // No local check against the attribute's readable or writable flags is made; the name and
        // value are forwarded as given.
        remoteAccount.setAttribute(name, obj);
        return;
      } catch (RemoteException re) {
        throw new AdminConnectionException(String.valueOf(re.detail != null ? re.detail : re));
      }
    } else throw(new AdminConnectionException("Object closed by the user"));
  }


  public void close() throws AdminConnectionException {
    // Closing sends nothing to the remote account; it only clears the reference, and closing twice
    // throws the same exception as any other call on a closed object.
    if (remoteAccount != null) {
      remoteAccount = null;
      return;
    }
    else throw(new AdminConnectionException("Object closed by the user"));
  }
}
