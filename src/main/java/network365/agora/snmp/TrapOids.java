package network365.agora.snmp;

import network365.snmp.OIDFactory;

/**
 * Various Agora-related trap event OIDs.
 *
 */
public interface TrapOids {
  /** The base trap OID. */
  public static final String ROOT_OID = "1.3.6.1.4.1.6190.1.2";

  /** Agora has been mis-configured. */
  public static final String INVALID_CONFIG = OIDFactory.invalidConfig(ROOT_OID);
  /** Agora initialisation operation failed. */
  public static final String INIT_FAILED = OIDFactory.initFailed(ROOT_OID);
  /** Agora initial start-up operation failed. */
  public static final String START_FAILED = OIDFactory.startFailed(ROOT_OID);
  /** Agora cannot connect to a JMS service. */
  public static final String JMS_CONNECT_FAILED = OIDFactory.jmsConnectFailed(ROOT_OID);

  /**
   * A configuration file load error occurred.
   */
  public static final String CONFIG_LOAD_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 0);
  /**
   * A configuration file save error occurred.
   */
  public static final String CONFIG_SAVE_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 1);
  /**
   * Couldn't locate or start an RMI registry.
   */
  public static final String RMI_REGISTRY_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 2);
  /**
   * Couldn't create the AppAPI server component
   */
  public static final String APPAPI_RESPONDER_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 3);
  /**
   * Couldn't create the AdminAPI server component
   */
  public static final String ADMINAPI_RESPONDER_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 4);
  /**
   * Couldn't create the JMX server component
   */
  public static final String JMX_RESPONDER_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 5);
  /**
   * The SMSC driver couldn't connect to a remote SMSC.
   */
  public static final String SMSC_CONNECT_FAILED = OIDFactory.privateTrapOid(ROOT_OID, 6);
}
