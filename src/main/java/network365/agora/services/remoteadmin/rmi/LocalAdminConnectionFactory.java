/*
 * Looks up a remote connection factory with java.rmi.Naming and opens admin connections through
 * it. initialize builds the ordered URL list, lookupConnectionFactory tries it, and
 * openAdminConnection caches the found factory, dropping it after a RemoteException; all are
 * synchronized on this object.
 */
package network365.agora.services.remoteadmin.rmi;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.StringTokenizer;

import network365.agora.api.admin.AdminConnection;
import network365.agora.api.admin.AdminConnectionException;
import network365.agora.api.admin.AdminConnectionFactory;

public final class LocalAdminConnectionFactory extends AdminConnectionFactory {

  private RemoteAdminConnectionFactory factory;
  private String[] connectionDetails;
  private static final String DEFAULT_RMI_HOST = "localhost";
  private static final String DEFAULT_RMI_PORT = "1099";
  private static final String RMI_NAME = "Agora20AdminConnectionFactory";
  private static final int RECONNECT_ATTEMPTS = 3;


  protected synchronized void initialize(Properties config) throws AdminConnectionException {
    if (config != null) {
      String primaryRMIHost = config.getProperty("mzone.agora.admin.host",DEFAULT_RMI_HOST);
      String primaryRMIPort = config.getProperty("mzone.agora.admin.port",DEFAULT_RMI_PORT);
      String alternativesString = config.getProperty("mzone.agora.admin.alternatives","");
      StringTokenizer alternativesTokens = new StringTokenizer(alternativesString, " ");
      int connectionDetailsCount = alternativesTokens.countTokens() + 1;
      connectionDetails = new String[connectionDetailsCount];
      connectionDetails[0] =
        "rmi://" + primaryRMIHost + ":" + primaryRMIPort + "/" +RMI_NAME;
      for (int i = 1; i < connectionDetailsCount; i++) {
        String alternativeName = alternativesTokens.nextToken();
        connectionDetails[i] =
          "rmi://" +
          config.getProperty("mzone.agora.admin.alternatives." + alternativeName + ".host",
                             DEFAULT_RMI_HOST)  +
          ":" +
          config.getProperty("mzone.agora.admin.alternatives." + alternativeName + ".port",
                             DEFAULT_RMI_PORT)  +
          "/" + RMI_NAME;

      }

    }
    else {
      // Without a configuration the only URL is the default host and port.
      connectionDetails = new String[1];
      connectionDetails[0] = "rmi://" + DEFAULT_RMI_HOST + ":" + DEFAULT_RMI_PORT + "/" + RMI_NAME;
    }
  }

  public synchronized AdminConnection openAdminConnection(String username,
      String password) throws AdminConnectionException {
    boolean openSessionCalled = false;
    boolean lookupCalled = false;

    // At most two opens happen: with a cached factory, a RemoteException clears it and the loop
    // looks up once and retries; with no cached factory both flags are set after one try, so a
    // failure ends at the throw below.
    while (openSessionCalled == false || lookupCalled == false) {
      if (factory == null) {
        lookupCalled = true;
        lookupConnectionFactory();
      }
      try {
        openSessionCalled = true;
        RemoteAdminConnection remoteConnection =
          factory.openAdminConnection(username, password);
        LocalAdminConnection connection =
          new LocalAdminConnection(remoteConnection);
        return connection;
      }
      catch (RemoteException re) {
        factory = null;
      }
    }
    throw(new AdminConnectionException());

  }


  /**
   * Only the cached factory is dropped; the URL list stays, so the next open looks up again.
   */
  public synchronized void shutdown() {
    factory = null;
  }

  /**
   * Each URL is tried up to three times before the next; every lookup failure is ignored, so with
   * a primary and two alternatives up to nine lookups run before the exception.
   */
  private synchronized void lookupConnectionFactory() throws
    AdminConnectionException {

    int connectionDetailsCount;

    if (connectionDetails != null) {
      connectionDetailsCount = connectionDetails.length;
      for (int i = 0; i < connectionDetailsCount; i++) {
        for (int j = 0; j < RECONNECT_ATTEMPTS; j++) {
          try {
            factory =
              (RemoteAdminConnectionFactory) Naming.lookup(
                connectionDetails[i]);
            return;
          }
          catch (RemoteException re) {
          }
          catch (NotBoundException nbe) {
          }
          catch (MalformedURLException mue) {
          }
        }
      }
    }
    throw new AdminConnectionException();
  }

}
