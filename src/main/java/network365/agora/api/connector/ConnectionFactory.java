package network365.agora.api.connector;

import java.util.Properties;

import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;

/**
 * <p>The ConnectionFactory class is used to open a Connection object.
 */
public abstract class ConnectionFactory
{
    /**
     * Shared by every subclass; it guards the cached factory so that concurrent first calls create
     * and initialize only one instance.
     */
    protected static final Object connectionFactoryLock = new Object();
    /**
     * Static fields belong to this class alone, so this cache and lock are separate from
     * AdminConnectionFactory's.
     */
    protected static ConnectionFactory factory;


    /**
     * This method returns a ConnectionFactory based on the
     * specified className and setup parameters. The specific
     * connectivity rules available are as follows: 
     * <ul>
     * <li>If no className is provided then <i>getConnectionFactory</i> will
     * check System.getProperty(String).
     * <li>If a className or property is not specified then will default to
     * <i>network365.agora.connector.appsdk.rmi.ConnectorConnectionFactory</i>.
     * </ul>
     *
     * @param className the factory class to use, or null to use the
     *   system property or the default.
     * @param config the configuration parameters passed to the factory.
     * @throws ConnectionException if the factory cannot be created
     *   or initialized.
     */
    public static ConnectionFactory getConnectionFactory(String className,
            Properties config)
        throws ConnectionException
    {
        String propName = "mzone.agora.connectionfactory.classname";
        String propDefault = "network365.agora.connector.appsdk.rmi.ConnectorConnectionFactory";
        // The system property is consulted only when className is null, so an explicit className
        // overrides it.
        if (className == null)
            className = System.getProperty(propName, propDefault);

        if (className == null) {
            System.out.println("No ConnectionFactory classname found");
            throw new ConnectionException("No ConnectionFactory classname specified");
        }

        try {
            synchronized(connectionFactoryLock) {

                // Later calls get the first factory back whatever className or config they pass,
                // so config affects only the first creation.
                if (factory != null)
                    // factory has already been created
                    return factory;

                Class cls = Class.forName(className);
                ConnectionFactory created = (ConnectionFactory) cls.newInstance();
                // A ConnectionException from initialize propagates directly and is not wrapped by
                // the handlers below.
                created.initialize(config);
                factory = created;
                return factory;
            }
        } catch (ClassNotFoundException ex) {
            System.out.println(className+": class not found");
            // Unlike AdminConnectionFactory, each reflection failure here is rethrown with its own
            // message and the original exception attached.
            throw new ConnectionException("Class not found.", ex);
        } catch (InstantiationException ex) {
            System.out.println(className+": instantiation failed");
            throw new ConnectionException("Instantiation exception.", ex);
        } catch (IllegalAccessException ex) {
            System.out.println(className+": illegal access");
            throw new ConnectionException("Illegal access exception", ex);
        }
    }


    /**
     * Can initialize this ConnectionFactory instance based on some
     * configuration Properties object.
     *
     * @param config the configuration parameters.
     * @throws ConnectionException if there is a configuration
     *   error.
     */
    protected abstract void initialize(Properties config)
        throws ConnectionException;


    /**
     * Opens an Connection object and returns it.
     *
     * @param accountId The account id
     * @param password The password to use.
     * @throws ConnectionException Thrown if the connection is unable to be
     * established for some reason.
     */
    public abstract Connection openConnection(String accountId, String password)
        throws AuthenticationException, ConnectionException;


    /**
     * Shuts down the ConnectionFactory. This will release any
     * resources associated with the ConnectionFactory.
     */
    public abstract void shutdown();


} /* end class ConnectionFactory */
