package network365.agora.management.configuration;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import network365.agora.api.admin.AdminNotFoundException;
import network365.agora.server.AccountConfig;
import network365.agora.server.ConfigListener;
import network365.agora.server.MessageFilterChainConfig;
import network365.agora.server.QueueConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

/**
 * MBean for one account. It exposes the account's AccountConfig. Through the ConfigListener
 * callbacks it keeps child MBeans in step with config: one per queue, plus the pre-routing and
 * post-routing filter chains.
 */
public final class Account
   extends XMLModelMBean
   implements ConfigListener
{
   //
   // Constants
   //
   public static final String TREE_NODETYPE = "Account";
   public static final String TREE_PARENTTYPE = "AccountManager";

   //
   // Models an account at the MBean interface.
   //
   private AccountConfig accountCfg;
   private QueueMBeanCollection queueMBeans;
   private MessageFilterChainMBeanCollection filterChainMBeans;

   //
   // Constructor.
   //
   public Account(AccountConfig config)
      throws Exception
   {
      // Set XML MBean info and resource to this
      setXMLModelMBeanInfoForClass(this.getClass());
      setManagedResource(this);

      // Config cannot be null
      if (config == null)
      {
         throw new IllegalArgumentException("Account configuration cannot be null");
      }

      // Set account config
      accountCfg = config;
   }

   //
   // Enforce correct domain tree positioning (AccountManager->Account)
   //
   public synchronized ObjectName preRegister(MBeanServer server, ObjectName name)
      throws Exception
   {
      // Validate position of account in tree
      AgoraTreeObjectName ton = new AgoraTreeObjectName(name);
      // Checks the name's node type and parent type before any child is created.
      ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);

      // On any failure, the children created so far and the config listener are removed before the
      // exception propagates.
      try
      {
         // Create and register children
         registerChildren(server, ton);
      }
      catch (Exception ex)
      {
         // Unregister children
         unregisterChildren();
         throw ex;
      }

      return name;
   }

   public synchronized void preDeregister()
   {
      // Children leave the MBean server before this MBean does.
      unregisterChildren();
   }

   //
   // Account management methods
   //
   public synchronized String getUsername()
   {
      return accountCfg.getName();
   }

   public synchronized String getPassword()
   {
      return accountCfg.getPassword();
   }

   public synchronized void setPassword(String s)
   {
      accountCfg.setPassword(s);
   }

   public synchronized String getDisplayName()
   {
      return accountCfg.getDisplayName();
   }

   public synchronized void setDisplayName(String s)
   {
      accountCfg.setDisplayName(s);
   }

   public synchronized String getDescription()
   {
      return accountCfg.getDescription();
   }

   public synchronized void setDescription(String s)
   {
      accountCfg.setDescription(s);
   }

   public synchronized Boolean getAccountEnabled()
   {
      return new Boolean(accountCfg.getAccountEnabled());
   }

   public synchronized void setAccountEnabled(Boolean o)
   {
      accountCfg.setAccountEnabled(o);
   }

   public synchronized Boolean isSystemAccount()
   {
      return new Boolean(accountCfg.isSystemAccount());
   }

   public synchronized void setSystemAccount(Boolean b)
   {
      accountCfg.setSystemAccount(b);
   }

   public Boolean getPersistenceEnabled()
   {
      return new Boolean(accountCfg.getPersistenceEnabled());
   }

   public void setPersistenceEnabled(Boolean b)
   {
      accountCfg.setPersistenceEnabled(b);
   }

   public synchronized Integer getBasePersistLevel()
   {
      return new Integer(accountCfg.getBasePersistLevel());
   }

   public synchronized void setBasePersistLevel(Integer i)
   {
      accountCfg.setBasePersistLevel(i);
   }

   //
   // Queue management methods
   //
   public synchronized ObjectName createQueue(String name)
      throws Exception
   {
      // Create queue configuration
      QueueConfig queueCfg = accountCfg.createQueue(name);

      // Config comes first. If the MBean cannot be registered, the config entry is deleted so
      // config and MBeans stay in step.
      try
      {
         // Register queue MBean
         ObjectName on = registerQueue(name, queueCfg);
         return on;
      }
      catch (Exception ex)
      {
         // Remove configuration
         accountCfg.deleteQueue(name);
         throw ex;
      }
   }

   /**
    * Config is deleted first. If that throws, the queue MBean stays registered.
    */
   public synchronized void deleteQueue(String name)
      throws Exception
   {
      // Delete queue configuration
      accountCfg.deleteQueue(name);

      // Unregister queue MBean
      unregisterQueue(name);
   }

   //
   // Internal methods
   //
   private void registerChildren(MBeanServer server, AgoraTreeObjectName ton)
      throws Exception
   {

      // Create queue and filter chain managers
      queueMBeans = new QueueMBeanCollection(server, ton);
      // Both collections exist before the listener is registered, because the childCreated and
      // childDeleted callbacks use queueMBeans.
      filterChainMBeans = new MessageFilterChainMBeanCollection(server, ton);

      // Register change observer with account config
      accountCfg.registerConfigListener(this);

      // Create queues and their monitors from config
      while (true)
      {
         // If the queue names change during the walk, it restarts from the beginning. Queues
         // already done are tried again, and their failures, like any failed queue, are ignored.
         try
         {
            Iterator iter = accountCfg.getQueueNameIterator();
            while (iter.hasNext())
            {
               String name = (String)iter.next();
               try
               {
                  registerQueue(name);
               }
               catch (Exception ex)
               {
                  network365.agora.server.EventLog.getEventLog().warn(
                     "Cannot register MBean for queue " + name + ": " + ex);
               }
            }
            break;
         }
         catch (ConcurrentModificationException ex)
         {
            // Start again
            continue;
         }
      }

      // Create filter chain monitors for the pre and post routing chains
      MessageFilterChainConfig chainCfg = accountCfg.openPreRoutingMessageFilterChain();
      // Each chain MBean gets its chain config as the single constructor argument, with that
      // config's class name as the signature.
      filterChainMBeans.create("prerouting", "Pre-routing Filters", new Object[] {chainCfg}, new String[] {chainCfg.getClass().getName()});

      chainCfg = accountCfg.openPostRoutingMessageFilterChain();
      filterChainMBeans.create("postrouting", "Post-routing Filters", new Object[] {chainCfg}, new String[] {chainCfg.getClass().getName()});
   }

   /**
    * Also runs after a partial registerChildren, since each collection is checked for null first.
    */
   private void unregisterChildren()
   {
      // Unregister change observer with account config
      accountCfg.unregisterConfigListener(this);

      // Unregister children of the queue manager
      if (queueMBeans != null)
      {
         queueMBeans.clear();
         // Nulling the field makes a later preRegister build fresh collections.
         queueMBeans = null;
      }

      // Unregister children of the filter chain manager
      if (filterChainMBeans != null)
      {
         filterChainMBeans.clear();
         filterChainMBeans = null;
      }
   }

   private ObjectName registerQueue(String name)
      throws ReflectionException, MBeanRegistrationException, MBeanException,
      NotCompliantMBeanException, MalformedObjectNameException, AdminNotFoundException
   {
      // Open queue config
      QueueConfig queueCfg = accountCfg.openQueue(name);
      return registerQueue(name, queueCfg);
   }

   /**
    * Passing a null display name makes makeObjectName use the queue name.
    */
   private ObjectName registerQueue(String name, QueueConfig queueCfg)
      throws ReflectionException, MBeanRegistrationException, MBeanException,
      NotCompliantMBeanException, MalformedObjectNameException
   {
      // Create and register queue implementing modelmbean
      return queueMBeans.create(name, null, new Object[] {queueCfg}, new String[] {queueCfg.getClass().getName()});
   }

   /**
    * Needs queueMBeans, so it works only between preRegister and preDeregister.
    */
   private void unregisterQueue(String name)
   {
      // Unregister queue implementing modelmbean
      queueMBeans.unregister(name);
   }

   //
   // ConfigListener methods
   //
   public synchronized void childCreated(String childName)
      throws Exception
   {
      // Register a queue mbean
      registerQueue(childName);
   }

   public synchronized void childDeleted(String childName)
   {
      // Unregister a queue mbean
      unregisterQueue(childName);
   }

   //
   // Static methods
   //
   static Class classForName(String className)
   {
      // Turns a missing class into an Error. The collection constructors call this inside
      // super(...), where a checked exception cannot be caught.
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   //
   // Inner Classes
   //

   //
   // ModelMbean collection keyed on message filter chain name.
   //
   private final static class MessageFilterChainMBeanCollection
      extends KeyedMBeanCollection
   {
      //
      // Member variables.
      //
      private AgoraTreeObjectName tonParent;

      //
      // Constructor.
      //
      MessageFilterChainMBeanCollection(MBeanServer server, AgoraTreeObjectName ton)
      {
         // The class is resolved by name on first use and cached in the static field.
         super(server, (messageFilterChainClass == null ? (messageFilterChainClass = classForName("network365.agora.management.configuration.MessageFilterChain")) : messageFilterChainClass).getName());
         tonParent = ton;
      }

      //
      // Builds the object name of a filter chain MBean below the parent in the domain tree.
      //
      ObjectName makeObjectName(String name, String displayName)
         throws MalformedObjectNameException
      {
         // Use the name for the display name if none given
         if (displayName == null) displayName = name;

         // Gives each chain a child node of type MessageFilterChain under this account's node.
         AgoraTreeObjectName ton = tonParent.createChild("MessageFilterChain", name, displayName, null);
         return ton.toObjectName();
      }
   }

   //
   // ModelMbean collection keyed on queue name.
   //
   private final static class QueueMBeanCollection
      extends KeyedMBeanCollection
   {
      //
      // Member variables.
      //
      private AgoraTreeObjectName tonParent;

      //
      // Constructor.
      //
      QueueMBeanCollection(MBeanServer server, AgoraTreeObjectName ton)
      {
         super(server, (queueClass == null ? (queueClass = classForName("network365.agora.management.configuration.Queue")) : queueClass).getName());
         tonParent = ton;
      }

      //
      // Builds the object name of a queue MBean below the parent in the domain tree.
      //
      ObjectName makeObjectName(String name, String displayName)
         throws MalformedObjectNameException
      {
         // Use the name for the display name if none given
         if (displayName == null) displayName = name;

         // Gives each queue a child node of type Queue under this account's node.
         AgoraTreeObjectName ton = tonParent.createChild("Queue", name, displayName, null);
         return ton.toObjectName();
      }
   }

   /**
    * Filled on the first construction of the matching collection.
    */
   static Class queueClass;
   static Class messageFilterChainClass;
}
