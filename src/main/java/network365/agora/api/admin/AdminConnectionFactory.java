package network365.agora.api.admin;

import java.util.Properties;

/**
 * <p>The AdminConnectionFactory class is used to open an
 * AdminConnection object to an Admin System.
 *
 * <p>This class is an abstract factory class implements behavior common
 * to maintenance of an AdminConnectionFactory.
 */
public abstract class AdminConnectionFactory
{
    /**
     * Shared by every subclass; it guards the cached factory so that concurrent first calls create
     * and initialize only one instance.
     */
    protected static final Object connectionFactoryLock = new Object();

    /**
     * Static, so one factory is cached for the whole class and kept apart from ConnectionFactory's
     * own cache.
     */
    protected static AdminConnectionFactory factory;


    /**
     * This method returns an AdminConnectionFactory based on the
     * specified className and setup parameters. The specific
     * connectivity rules available are as follows: 
     * <ul>
     * <li>If no className is provided then <i>getAdminConnectionFactory</i> will
     * check System.getProperty(String).
     * <li>If a className or property is not specified then will default to
     * <i>network365.agora.services.remoteadmin.rmi.LocalAdminConnectionFactory</i>.
     * </ul>
     *
     * @param className the factory class to use, or null to use the
     *   system property or the default.
     * @param config the configuration parameters passed to the factory.
     * @throws AdminConnectionException if the factory cannot be created
     *   or initialized.
     */
    public static AdminConnectionFactory getAdminConnectionFactory(
            String className, Properties config)
        throws AdminConnectionException
    {
        String propName = "mzone.agora.adminconnectionfactory.classname";
        String propDefault = "network365.agora.services.remoteadmin.rmi.LocalAdminConnectionFactory";
        // The system property is read only when className is null, so an explicit className always
        // wins over it.
        if (className == null)
            className = System.getProperty(propName, propDefault);

        if (className == null) {
            System.out.println("No AdminConnectionFactory classname found");
            throw new AdminConnectionException();
        }

        try {
            synchronized(connectionFactoryLock) {

                // Once a factory exists it is returned for every later call, even if a different
                // className or config is passed. Config reaches only the first created factory.
                if (factory != null)
                    // factory has already been created
                    return factory;

                Class cls = Class.forName(className);
                AdminConnectionFactory created = (AdminConnectionFactory) cls.newInstance();
                // An AdminConnectionException thrown by initialize is not caught here and reaches
                // the caller unchanged.
                created.initialize(config);
                factory = created;
                return factory;
            }
        } catch (ClassNotFoundException ex) {
            System.out.println(className+": class not found");
        } catch (InstantiationException ex) {
            System.out.println(className+": instantiation failed");
        } catch (IllegalAccessException ex) {
            System.out.println(className+": illegal access");
        }

        // This is reached only after one of the three reflection failures. The cause is printed
        // but not attached, so callers get the same bare exception for all three.
        throw new AdminConnectionException();
    } /* end getAdminConnectionFactory() */


    /**
     * Can initialize this AdminConnectionFactory instance based on some
     * configuration Properties object.
     *
     * @param config the configuration parameters.
     * @throws AdminConnectionException if there is a configuration
     *   error.
     */
    protected abstract void initialize(Properties config)
        throws AdminConnectionException;


    /**
     * Opens an AdminConnection object and returns it.
     *
     * @param username The username to use at the AdminService.
     * @param password The password to use at the AdminService.
     * @throws AdminConnectionException Thrown if the connection is unable to be
     * established for some reason.
     */
    public abstract AdminConnection
        openAdminConnection(String username, String password)
        throws AdminConnectionException;


    /**
     * Shuts down the AdminConnectionFactory. This will release any
     * resources associated with the AdminConnectionFactory.
     */
    public abstract void shutdown();


} /* end class AdminConnectionFactory */
