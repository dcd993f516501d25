/*
 * Exposes the server's account configuration as a model MBean with one child Account MBean per
 * configured account beneath it in the management tree. During registration, preRegister checks
 * the tree position, subscribes to configuration changes and tries to register an Account MBean
 * for each existing account name. Afterwards, childCreated and childDeleted follow later
 * configuration changes, and preDeregister unsubscribes and removes the children. createAccount
 * and deleteAccount change the configuration first and the MBeans second. The public entry points
 * are synchronized on this object, so these paths do not interleave.
 */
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
import network365.agora.server.AccountManagerConfig;
import network365.agora.server.ConfigListener;
import network365.agora.server.ServerConfig;
import network365.agora.utils.jmx.AgoraTreeObjectName;
import network365.agora.utils.jmx.xmlmodelmbean.XMLModelMBean;

public final class AccountManager
   extends XMLModelMBean
   implements ConfigListener
{

   //
   // Constants
   //
   public static final String TREE_NODETYPE = "AccountManager";
   /**
    * The account manager may only be registered directly below the domain root node.
    */
   public static final String TREE_PARENTTYPE = "DomainRoot";

   //
   // Models the account manager at the MBean interface.
   //

   private AccountManagerConfig accountManagerCfg;
   /**
    * Created in preRegister and set to null again by unregisterChildren, so the account methods
    * and listener callbacks need this MBean to be registered first.
    */
   private AccountMBeanCollection accountMBeans;

/*===========================================
                   CONSTRUCTOR
  ===========================================*/

   public AccountManager() throws Exception
   {

      // Set XML MBean info and resource to this
      setXMLModelMBeanInfoForClass(this.getClass());
      // This object serves as both the MBean and its managed resource, so management calls reach
      // methods of this class.
      setManagedResource(this);

      // Config cannot be null
      ServerConfig serverCfg = ServerConfig.getServerConfig();
      // Construction fails at once if no server configuration or account manager configuration can
      // be found.
      if (serverCfg == null)
      {
         throw new Exception("Could not locate the server configuration");
      }

      // Set account config
      accountManagerCfg = serverCfg.getAccountManagerConfig();
      if (accountManagerCfg == null)
      {
         throw new Exception("Could not locate the server account configuration");
      }

   }

/*===========================================
             STANDARD INTERFACE METHODS
  ===========================================*/

   //
   // Enforce correct domain tree positioning (DomainRoot->AccountManager->Account)
   //
   public synchronized ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
   {

      // Validate position of account manager in tree
      AgoraTreeObjectName ton = new AgoraTreeObjectName(name);

      // If validate throws, registration is aborted before any children are created.
      ton.validate(TREE_NODETYPE, TREE_PARENTTYPE);

      try
      {

         // Create and register children
         registerChildren(server, ton);

      }
      catch (Exception ex)
      {
         // Unregister children
         unregisterChildren();
         // The children registered so far are removed before the original exception is rethrown,
         // so none remain under a parent whose registration failed.
         throw ex;
      }

      return name;

   }

   /**
    * Children are removed before this MBean itself leaves the server.
    */
   public synchronized void preDeregister()
   {

      unregisterChildren();

   }

/*===========================================
             PUBLIC INSTANCE METHODS
  ===========================================*/

   public synchronized ObjectName createAccount(String name) throws Exception
   {

      // Create account configuration
      AccountConfig accountCfg = accountManagerCfg.createAccount(name);

      // If the MBean cannot be registered, the account configuration just created is deleted
      // again, which keeps configuration and MBeans matched, and the error is rethrown.
      try
      {
         // Register account MBean
         ObjectName on = registerAccount(name, accountCfg);
         return on;
      }
      catch (Exception ex)
      {
         // Remove configuration
         accountManagerCfg.deleteAccount(name);
         throw ex;
      }

   }

   /**
    * The configuration is removed before the MBean; if deleteAccount throws, the MBean stays
    * registered.
    */
   public synchronized void deleteAccount(String name) throws Exception
   {

      // Delete account configuration
      accountManagerCfg.deleteAccount(name);

      // Unregister account MBean
      unregisterAccount(name);

   }

/*===========================================
               PRIVATE INSTANCE METHODS
  ===========================================*/

   private void registerChildren(MBeanServer server, AgoraTreeObjectName ton)
   {

      // Create account MBean collection
      accountMBeans = new AccountMBeanCollection(server, ton);

      // Register change observer with config
      accountManagerCfg.registerConfigListener(this);

      // Create accounts and their monitors from config
      while (true)
      {

         // A ConcurrentModificationException restarts the whole scan with a fresh iterator, so
         // names from the earlier pass go through registerAccount again. A single account that
         // fails to register only produces a warning.
         try
         {

            Iterator iter = accountManagerCfg.getAccountNameIterator();
            while (iter.hasNext())
            {
               String name = (String)iter.next();
               try
               {
                  registerAccount(name);
               }
               catch (Exception ex)
               {
                  network365.agora.server.EventLog.getEventLog().warn(
                     "Cannot register MBean for account " + name + ": " + ex);
               }
            }
            // Reached only after a complete pass with no concurrent modification.
            break;
         }
         catch (ConcurrentModificationException ex)
         {
            // Start again
            continue;
         }

      }

   }

   /**
    * Handles a registerChildren that stopped partway, because the null check skips a collection
    * that was never created.
    */
   private void unregisterChildren()
   {

      // Unregister change observer with account config
      accountManagerCfg.unregisterConfigListener(this);

      // Unregister children of the account manager
      if (accountMBeans != null)
      {
         accountMBeans.clear();
         // Cleared so that a later preRegister builds a fresh collection.
         accountMBeans = null;
      }

   }

   private ObjectName registerAccount(String name)
      throws ReflectionException, MBeanRegistrationException, MBeanException,
      NotCompliantMBeanException, MalformedObjectNameException, AdminNotFoundException
   {

      // Open account config
      AccountConfig accountCfg = accountManagerCfg.openAccount(name);
      // Opens the existing configuration for the name, unlike createAccount, which creates it.
      return registerAccount(name, accountCfg);

   }

   /**
    * Passes the account config as the single constructor argument, with its runtime class name as
    * the signature, and a null display name so that makeObjectName falls back to the name.
    */
   private ObjectName registerAccount(String name, AccountConfig accountCfg)
      throws ReflectionException, MBeanRegistrationException, MBeanException,
      NotCompliantMBeanException, MalformedObjectNameException
   {

      // Create and register account implementing modelmbean
      return accountMBeans.create(name, null, new Object[] {accountCfg}, new String[] {accountCfg.getClass().getName()});

   }

   private void unregisterAccount(String name)
   {

      // Unregister account implementing modelmbean
      accountMBeans.unregister(name);

   }

/*===========================================
              STANDARD INTERFACE METHODS
  ===========================================*/

   public synchronized void childCreated(String childName) throws Exception
   {

      // Register an account mbean
      registerAccount(childName);

   }

   /**
    * Called when an account is removed from the configuration, including by deleteAccount.
    */
   public synchronized void childDeleted(String childName)
   {

      // Unregister an account mbean
      unregisterAccount(childName);

   }

   /*===========================================
                       STATIC METHODS
     ===========================================*/

   static Class classForName(String className)
   {
      try
      {
         // A missing class becomes a NoClassDefFoundError, an Error, so the collection
         // constructors need not handle a checked exception.
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /*===========================================
                     INNER CLASSES
     ===========================================*/

   private final static class AccountMBeanCollection extends KeyedMBeanCollection
   {

      private AgoraTreeObjectName tonParent;

      AccountMBeanCollection(MBeanServer server, AgoraTreeObjectName ton)
      {

         // The Account class is loaded by name on first use and cached in accountClass, and the
         // collection is given its class name.
         super(server, (accountClass == null ? (accountClass = classForName("network365.agora.management.configuration.Account")) : accountClass).getName());
         tonParent = ton;

      }

      ObjectName makeObjectName(String name, String displayName) throws MalformedObjectNameException
      {

         // Use the name for the display name if none given
         if (displayName == null) displayName = name;

         // For the name "sales" with no display name, the child is created with ("Account",
         // "sales", "sales", null) below the manager's node.
         AgoraTreeObjectName ton = tonParent.createChild(Account.TREE_NODETYPE, name, displayName, null);

         return ton.toObjectName();

      }

   }

   /**
    * Filled on the first AccountMBeanCollection construction and reused after that.
    */
   static Class accountClass;

}
