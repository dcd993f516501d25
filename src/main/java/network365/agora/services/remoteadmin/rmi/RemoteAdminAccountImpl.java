/*
 * Server-side RMI object that exposes one account's configuration to remote admin clients. The
 * constructor exports it on the given port through UnicastRemoteObject. Apart from the attribute
 * methods, each remote method logs its own name, checks that the AccountConfig is present and
 * calls the matching AccountConfig method. Any Throwable from that call is wrapped in a
 * RemoteException whose message names the method. Queue and filter-chain requests create new
 * RemoteAdminQueueImpl or RemoteAdminMessageFilterChainImpl objects on the same port, which form
 * the next level of the remote admin objects. The attribute methods expose no attributes at all.
 */
package network365.agora.services.remoteadmin.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import network365.agora.api.admin.AdminAttributeInfo;
import network365.agora.server.AccountConfig;
import network365.agora.server.EventLogContext;
import network365.agora.server.MessageFilterChainConfig;
import network365.agora.server.QueueConfig;
import network365.agora.utils.IteratorArrayEncDec;

public class RemoteAdminAccountImpl extends UnicastRemoteObject
    implements RemoteAdminAccount {
  /**
   * Shared by every instance. Apart from the constructor's entry, messages name only the method
   * called and not its arguments, so a password passed to setPassword is not written to the log.
   */
  private static final EventLogContext eventLog = new EventLogContext(
      "RemAdmin RemoteAdminAccountImpl");

  /**
   * Kept so that the queue and filter-chain objects this account creates are exported on the same
   * port.
   */
  private int accountPort;
  /**
   * Assigned only in the constructor and never cleared in this class, so the closed-object
   * branches below are reached only when the constructor was given null.
   */
  private AccountConfig accountConfig;

  public RemoteAdminAccountImpl(int port, AccountConfig account)
      throws java.rmi.RemoteException {
    // Exports the object at once; if the port cannot be used, the RemoteException escapes the
    // constructor before the fields are set.
    super(port);
    accountPort = port;
    accountConfig = account;
    // Logs the config through its toString(), so whatever that method prints ends up in the event
    // log.
    eventLog.info("Port: " + port + ", Config: " + account);
  }

  public void setPassword(java.lang.String password) throws RemoteException {
    eventLog.info("setPassword()");
    if (accountConfig != null) {
      try {
        // Catching Throwable means that Errors, as well as checked and runtime exceptions, are
        // wrapped here with the method name in the message.
        accountConfig.setPassword(password);
      } catch (Throwable th) {
        // The original Throwable is kept as the detail, and RemoteException's message appends it
        // as a nested exception, so its text reaches the client.
        throw new RemoteException("setPassword() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public java.lang.String getDisplayName() throws RemoteException {
    eventLog.info("getDisplayName()");
    if (accountConfig != null) {
      try {
        return accountConfig.getDisplayName();
      } catch (Throwable th) {
        throw new RemoteException("getDisplayName() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void setDisplayName(java.lang.String displayName)
      throws RemoteException {
    eventLog.info("setDisplayName()");
    if (accountConfig != null) {
      try {
        accountConfig.setDisplayName(displayName);
      } catch (Throwable th) {
        throw new RemoteException("setDisplayName() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public java.lang.String getDescription() throws RemoteException {
    eventLog.info("getDescription()");
    if (accountConfig != null) {
      try {
        return accountConfig.getDescription();
      } catch (Throwable th) {
        throw new RemoteException("getDescription() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void setDescription(java.lang.String description)
      throws RemoteException {
    eventLog.info("setDescription()");
    if (accountConfig != null) {
      try {
        accountConfig.setDescription(description);
      } catch (Throwable th) {
        throw new RemoteException("setDescription() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void enable() throws RemoteException {
    eventLog.info("enable()");
    if (accountConfig != null) {
      try {
        // enable() and disable() share one setter and differ only in the flag they pass, true or
        // false.
        accountConfig.setAccountEnabled(true);
      } catch (Throwable th) {
        throw new RemoteException("enable() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void disable() throws RemoteException {
    eventLog.info("disable()");
    if (accountConfig != null) {
      try {
        accountConfig.setAccountEnabled(false);
      } catch (Throwable th) {
        throw new RemoteException("disable() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public boolean isEnabled() throws RemoteException {
    eventLog.info("isEnabled()");
    if (accountConfig != null) {
      try {
        return accountConfig.getAccountEnabled();
      } catch (Throwable th) {
        throw new RemoteException("isEnabled() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void enableMessagePersistence() throws RemoteException {
    eventLog.info("enableMessagePersistence()");
    if (accountConfig != null) {
      try {
        // Persistence follows the same flag pattern: true here, false in
        // disableMessagePersistence().
        accountConfig.setPersistenceEnabled(true);
      } catch (Throwable th) {
        throw new RemoteException("enableMessagePersistence() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void disableMessagePersistence() throws RemoteException {
    eventLog.info("disableMessagePersistence()");
    if (accountConfig != null) {
      try {
        accountConfig.setPersistenceEnabled(false);
      } catch (Throwable th) {
        throw new RemoteException("disableMessagePersistence() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public boolean isMessagePersistenceEnabled() throws RemoteException {
    eventLog.info("isMessagePersistenceEnabled()");
    if (accountConfig != null) {
      try {
        return accountConfig.getPersistenceEnabled();
      } catch (Throwable th) {
        throw new RemoteException("isMessagePersistenceEnabled() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void setBaseMessagePersistenceLevel(int persistLevel)
      throws RemoteException {
    eventLog.info("setBaseMessagePersistenceLevel()");
    if (accountConfig != null) {
      try {
        // No range check is made here; the level goes to AccountConfig as given.
        accountConfig.setBasePersistLevel(persistLevel);
      } catch (Throwable th) {
        throw new RemoteException(
            "setBaseMessagePersistenceLevel() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public int getBaseMessagePersistenceLevel() throws RemoteException {
    eventLog.info("getBaseMessagePersistenceLevel()");
    if (accountConfig != null) {
      try {
        return accountConfig.getBasePersistLevel();
      } catch (Throwable th) {
        throw new RemoteException(
            "getBaseMessagePersistenceLevel() failed.",
            th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public RemoteAdminQueue createQueue(java.lang.String queueName)
      throws RemoteException {
    eventLog.info("createQueue()");
    if (accountConfig != null) {
      try {
        // If creating the queue succeeds but exporting the new remote object fails, the queue
        // stays in the config; this method does not remove it.
        QueueConfig queue = accountConfig.createQueue(queueName);
        return new RemoteAdminQueueImpl(accountPort, queue);
      } catch (Throwable th) {
        throw new RemoteException("createQueue() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public RemoteAdminQueue openQueue(java.lang.String queueName)
      throws RemoteException {
    eventLog.info("openQueue()");
    if (accountConfig != null) {
      try {
        QueueConfig queue = accountConfig.openQueue(queueName);
        // Each open creates and exports a new remote object, even when the same queue name was
        // opened before.
        return new RemoteAdminQueueImpl(accountPort, queue);
      } catch (Throwable th) {
        throw new RemoteException("openQueue() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public void deleteQueue(java.lang.String queueName) throws RemoteException {
    eventLog.info("deleteQueue()");
    if (accountConfig != null) {
      try {
        accountConfig.deleteQueue(queueName);
      } catch (Throwable th) {
        throw new RemoteException("deleteQueue() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public java.lang.String[] enumerateQueues() throws RemoteException {
    eventLog.info("enumerateQueues()");
    if (accountConfig != null) {
      try {
        // The config's name iterator is drained into a String array, which is the form the remote
        // interface returns.
        return IteratorArrayEncDec.toStringArray(accountConfig
            .getQueueNameIterator());
      } catch (Throwable th) {
        throw new RemoteException("enumerateQueues() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public RemoteAdminMessageFilterChain openPreRoutingMessageFilterChain()
      throws RemoteException {
    eventLog.info("openPreRoutingMessageFilterChain()");
    if (accountConfig != null) {
      try {
        MessageFilterChainConfig chainConfig = accountConfig
            .openPreRoutingMessageFilterChain();
        // The chain object shares this account's port; the pre- and post-routing methods differ
        // only in which config chain they wrap.
        RemoteAdminMessageFilterChain chain = new RemoteAdminMessageFilterChainImpl(
            accountPort, chainConfig);
        return chain;
      } catch (Throwable th) {
        throw new RemoteException("openPreRoutingMessageFilterChain() failed.",
            th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public RemoteAdminMessageFilterChain openPostRoutingMessageFilterChain()
      throws RemoteException {
    eventLog.info("openPostRoutingMessageFilterChain()");
    if (accountConfig != null) {
      try {
        MessageFilterChainConfig chainConfig = accountConfig
            .openPostRoutingMessageFilterChain();
        RemoteAdminMessageFilterChain chain = new RemoteAdminMessageFilterChainImpl(
            accountPort, chainConfig);
        return chain;
      } catch (Throwable th) {
        throw new RemoteException(
            "openPostRoutingMessageFilterChain() failed.", th);
      }
    } else {
      throw new RemoteException("Object closed by the user");
    }
  }

  public java.lang.String[] enumerateAttributes() throws RemoteException {
    eventLog.info("enumerateAttributes()");
    // This account exposes no attributes: the list is always empty, and the three methods below
    // always throw.
    return new String[] {};
  }

  public AdminAttributeInfo getAttributeInfo(java.lang.String attributeName)
      throws RemoteException {
    eventLog.info("getAttributeInfo()");
    // Thrown for any name, without consulting the config.
    throw new RemoteException(
        "Atribute with the name provided can not be retrieved.");
  }

  public java.lang.Object getAttribute(java.lang.String attributeName)
      throws RemoteException {
    eventLog.info("getAttribute()");
    throw new RemoteException(
        "Atribute with the name provided can not be retrieved.");
  }

  public void setAttribute(java.lang.String attributeName,
      java.lang.Object attributeValue) throws RemoteException {
    eventLog.info("setAttribute()");
    // Setting fails for any name and value, and nothing is stored.
    throw new RemoteException(
        "Attribute with the name provided can not be set.");
  }
}
