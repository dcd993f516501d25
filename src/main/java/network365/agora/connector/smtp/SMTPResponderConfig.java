/*
 * Holds the SMTP responder's settings as text and turns them into numbers and a bound server
 * socket. Setters and setConfiguration store raw strings, with applyDefaults filling those still
 * null, and the public getters parse that text on each call. update() parses every numeric setting
 * and fails with a descriptive exception on bad text. It then opens the ServerSocket that the
 * responder's listener later retrieves through getServerSocket.
 */
package network365.agora.connector.smtp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import network365.agora.server.EventLogContext;

public class SMTPResponderConfig {

  private static final EventLogContext log = new EventLogContext("SMTP ResponderConfig");

  private static final String DEFAULT_ACCOUNT_NAME = "";
  private static final String DEFAULT_ACCOUNT_PASSWORD = "";
  private static final String DEFAULT_REMOTEHOSTIP = "";
  /**
   * Defaults are kept as text so they pass through the same parsing as configured values: port
   * 2525, three handler threads and a backlog of 10.
   */
  private static final String DEFAULT_PORT = "2525";
  private static final String DEFAULT_THREADS = "3";
  private static final String DEFAULT_BACKLOG = "10";
  private static final String DEFAULT_TIMEOUT = "360";
  private static final String DEFAULT_INITTIMEOUT = "20";

  public static final String CONFIG_ACCOUNT_NAME = "";
  public static final String CONFIG_ACCOUNT_PASSWORD = "";
  public static final String CONFIG_REMOTEHOSTIP = "";
  public static final String CONFIG_PORT = "";
  public static final String CONFIG_THREADS = "";
  public static final String CONFIG_BACKLOG = "";
  public static final String CONFIG_TIMEOUT = "";
  public static final String CONFIG_INITTIMEOUT = "";
  public static final String CONFIG_POSTMASTER = "";

  /**
   * Raw configuration text; the public getters read these fields, not the parsed values below.
   */
  private String cfgAccountName;
  private String cfgAccountPassword;
  private String cfgRemoteHostIp;
  private String cfgPort;
  private String cfgThreads;
  private String cfgBacklog;
  private String cfgTimeout;
  private String cfgInitTimeout;
  private String cfgPostmaster;

  /**
   * Cache for getLocalHostIP, filled on its first successful lookup.
   */
  InetAddress localHostIP = null;

  /**
   * Filled only by update(); port and backlog are the values setServerSocket binds with.
   */
  private String accountName = null;
  private String accountPassword = null;
  private String remoteHostIp = null;
  private String postmaster = null;
  private int port;
  private int threads;
  private int backlog;
  private int timeout;
  private int initTimeout;
  private ServerSocket serverSocket;



  /**
   * Starts with defaults for every item except the postmaster address, so numeric getters have
   * text to parse before any configuration arrives.
   */
  SMTPResponderConfig() {
    applyDefaults();
  }

  /**
   * Replaces all stored text from the properties, then fills the missing items with defaults; the
   * parsed fields and the socket keep their old values until update() runs again.
   */
  public void setConfiguration(Properties configuration) throws Exception {
    cfgAccountName = configuration.getProperty(CONFIG_ACCOUNT_NAME);
    cfgAccountPassword = configuration.getProperty(CONFIG_ACCOUNT_PASSWORD);
    cfgRemoteHostIp = configuration.getProperty(CONFIG_REMOTEHOSTIP);
    cfgPort = configuration.getProperty(CONFIG_PORT);
    cfgThreads = configuration.getProperty(CONFIG_THREADS);
    cfgBacklog = configuration.getProperty(CONFIG_BACKLOG);
    cfgTimeout = configuration.getProperty(CONFIG_TIMEOUT);
    cfgInitTimeout = configuration.getProperty(CONFIG_INITTIMEOUT);
    cfgPostmaster = configuration.getProperty(CONFIG_POSTMASTER);

    applyDefaults();
  }


  void update() throws Exception {
    remoteHostIp = getRemoteHostIp();

    accountName = cfgAccountName;
    accountPassword = cfgAccountPassword;
    postmaster = cfgPostmaster;

    try {
      // Numbers are parsed in the order port, threads, backlog, timeout, init timeout; the first
      // bad one throws and the rest are left as they were.
      port = Integer.parseInt(cfgPort);
    } catch (NumberFormatException e) {
      throw new Exception("Invalid SMTP port number specified in SMTP responder configuration");
    }

    try {
      threads = Integer.parseInt(cfgThreads);
    } catch (NumberFormatException e) {
      throw new Exception("Invalid 'threads' specified in SMTP responder configuration");
    }

    try {
      backlog = Integer.parseInt(cfgBacklog);
    } catch (NumberFormatException e) {
      throw new Exception("Invalid 'backlog' specified in SMTP responder configuration");
    }

    try {
      timeout = Integer.parseInt(cfgTimeout);
    } catch (NumberFormatException e) {
      throw new Exception("Invalid timeout specified in SMTP responder configuration");
    }

    try {
      initTimeout = Integer.parseInt(cfgInitTimeout);
    } catch (NumberFormatException e) {
      throw new Exception("Invalid initialization timeout specified in SMTP responder configuration");
    }

    // Opened last, so a parse failure leaves the existing socket untouched.
    setServerSocket();
  }

  void setServerSocket() throws Exception {
    log.debug(new StringBuffer().append("setServerSocket(): port=").append(port).append(", backlog=").append(backlog).toString());
    try {

      // Closing the previous socket first frees its port, so binding again to the same port can
      // succeed.
      if (serverSocket != null) {
        try {serverSocket.close();} catch(IOException e) {}
      }

      // Port 0 lets the system pick a free port; the backlog limits how many connections may queue
      // before they are accepted.
      serverSocket = new ServerSocket(port, backlog);

    } catch (IOException e) {
      throw new Exception(new StringBuffer().append("Cannot create server socket: ").append(e).toString());
    }
  }

  /**
   * The listener closes the returned socket when it ends, so update() must open a fresh one before
   * the next start.
   */
  ServerSocket getServerSocket() throws Exception {

    if (serverSocket == null) {
      throw new Exception("SMTP responder server socket is not defined");
    }
    return serverSocket;
  }

  /**
   * Only null items are replaced, so explicit values survive; the postmaster address gets no
   * default. JavaMailConfig.setSystemConfigProperties is called on every pass.
   */
  private void applyDefaults() {
    if (cfgAccountName == null)
      cfgAccountName = DEFAULT_ACCOUNT_NAME;

    if (cfgAccountPassword == null)
      cfgAccountPassword = DEFAULT_ACCOUNT_PASSWORD;

    if (cfgRemoteHostIp == null)
      cfgRemoteHostIp = DEFAULT_REMOTEHOSTIP;

    if (cfgPort == null)
      cfgPort = DEFAULT_PORT;

    if (cfgThreads == null)
      cfgThreads = DEFAULT_THREADS;

    if (cfgBacklog == null)
      cfgBacklog = DEFAULT_BACKLOG;

    if (cfgTimeout == null)
      cfgTimeout = DEFAULT_TIMEOUT;

    if (cfgInitTimeout == null)
      cfgInitTimeout = DEFAULT_INITTIMEOUT;

    JavaMailConfig.setSystemConfigProperties();
  }



  private boolean isValidIpAddress(String address) {
    char[] ach = address.toCharArray();

    // Maximum IP address length is 15 characters: xxx.xxx.xxx.xxx
    if (ach.length > 15) {
      return false;
    }

    // Sub-IP address 1: Expect decimal value 0..255
    int i = 0;
    if (!Character.isDigit(ach[i])) {
      return false;
    }
    int decimal = ach[i++]-'0';
    int digits = 1;
    // The loop stops once a fourth digit is read, and the check below then rejects the group
    // through digits > 3.
    while ((i < ach.length) && (Character.isDigit(ach[i]))) {
      decimal *= 10;
      decimal += ach[i++] - '0';
      if (++digits > 3) {
        break;
      }
    }
    // i == ach.length means the text ended after this group, as in '10', so no period follows and
    // the address is rejected.
    if ((decimal > 255) || (digits > 3) || (i==ach.length)) {
      return false;
    }

    // Expect a period
    if (ach[i++] != '.') {
      return false;
    }

    // Sub-IP address 2: Expect decimal value 0..255
    if ((i == ach.length) || (!Character.isDigit(ach[i]))) {
      return false;
    }
    decimal = ach[i++]-'0';
    digits = 1;
    while ((i < ach.length) && (Character.isDigit(ach[i]))) {
      decimal *= 10;
      decimal += ach[i++] - '0';
      if (++digits > 3) {
        break;
      }
    }
    if ((decimal > 255) || (digits > 3) || (i==ach.length)) {
      return false;
    }

    // Expect a period
    if (ach[i++] != '.') {
      return false;
    }

    // Sub-IP address 3: Expect decimal value 0..255
    if ((i == ach.length) || (!Character.isDigit(ach[i]))) {
      return false;
    }
    decimal = ach[i++]-'0';
    digits = 1;
    while ((i < ach.length) && (Character.isDigit(ach[i]))) {
      decimal *= 10;
      decimal += ach[i++] - '0';
      if (++digits > 3) {
        break;
      }
    }
    if ((decimal > 255) || (digits > 3) || (i==ach.length)) {
      return false;
    }

    // Expect a period
    if (ach[i++] != '.') {
      return false;
    }

    // Sub-IP address 4: Expect decimal value 0..255
    if ((i == ach.length) || (!Character.isDigit(ach[i]))) {
      return false;
    }
    decimal = ach[i++]-'0';
    digits = 1;
    while ((i < ach.length) && (Character.isDigit(ach[i]))) {
      decimal *= 10;
      decimal += ach[i++] - '0';
      if (++digits > 3) {
        break;
      }
    }
    if ((decimal > 255) || (digits > 3) || (i != ach.length)) {
      return false;
    }

    return true;
  }


  //---- Configuration item get/set helpers - these are called by the SMTP service

  public void setAccountName(String value) {
    // Null is stored as an empty string, so after a set the getter does not return null.
    cfgAccountName = (value == null) ? "" : value;
  }

  public String getAccountName() {return cfgAccountName;}

  public void setAccountPassword(String value) {
    cfgAccountPassword = (value == null) ? "" : value;
  }

  public String getAccountPassword() {return cfgAccountPassword;}

  public void setRemoteHostIp(String value) {
    // Null or empty clears the restriction, which the responder skips for an empty value; anything
    // else must be a dotted IPv4 address, or an IllegalArgumentException is thrown and the old
    // value kept.
    if ((value != null) && (!value.equals(""))) {
      if (isValidIpAddress(value)) {
        cfgRemoteHostIp = value;
      } else {
        throw new IllegalArgumentException(new StringBuffer().append("Invalid IP address: ").append(value).toString());
      }
    } else {
      cfgRemoteHostIp = "";
    }
  }

  public String getRemoteHostIp() throws Exception {
    return cfgRemoteHostIp;
  }

  public void setPort(Integer value) {
    int intValue = value.intValue();
    if (0 <= intValue && intValue <= 65535) {
      cfgPort = value.toString();
    } else {
      throw new IllegalArgumentException("Port must be between 0 and 65535");
    }
  }
  /**
   * Parses the stored text, not the port parsed by update(): text 'abc' yields 0 here, while
   * update() would throw.
   */
  public Integer getPort() {
    if (cfgPort == null)
      cfgPort = DEFAULT_PORT;
    return getIntegerValue(cfgPort);
  }

  /**
   * No range check here; the responder's setter rejects values below 1 before calling this.
   */
  public void setThreads(Integer value) {
    cfgThreads = value.toString();
  }
  public Integer getThreads() {
    if (cfgThreads == null)
      cfgThreads = DEFAULT_THREADS;
    return getIntegerValue(cfgThreads);
  }

  public void setBacklog(Integer value) {
    cfgBacklog = value.toString();
  }
  public Integer getBacklog() {
    if (cfgBacklog == null)
      cfgBacklog = DEFAULT_BACKLOG;
    return getIntegerValue(cfgBacklog);
  }

  public void setTimeout(Integer value) {
    cfgTimeout = value.toString();
  }
  public Integer getTimeout() {
    if (cfgTimeout == null)
      cfgTimeout = DEFAULT_TIMEOUT;
    return getIntegerValue(cfgTimeout);
  }

  public void setInitTimeout(Integer value) {
    cfgInitTimeout = value.toString();
  }
  public Integer getInitTimeout() {
    if (cfgInitTimeout == null)
      cfgInitTimeout = DEFAULT_INITTIMEOUT;
    return getIntegerValue(cfgInitTimeout);
  }


  public void setPostmasterEmail(String value) {
    cfgPostmaster = (value == null) ? "" : value;
  }

  public String getPostmasterEmail() throws Exception {
    // Throws when no address is set, including after setConfiguration without one, since this item
    // has no default.
    if (cfgPostmaster == null || cfgPostmaster.length() == 0) {
      throw new Exception("Cannot get postmaster address");
    } else {
      return cfgPostmaster;
    }
  }

  /**
   * Unparseable text becomes 0 instead of an exception, so the getters never throw on bad text.
   */
  private Integer getIntegerValue(String text) {
    Integer result;
    try {
      result = new Integer(text);
    } catch (NumberFormatException e) {
      result = new Integer(0);
    }
    return result;
  }

  /**
   * Looks up the local address once and caches it; a failure is rethrown with the cause in its
   * message.
   */
  private InetAddress getLocalHostIP() throws Exception {

    if (localHostIP == null) {
      try {
        localHostIP = InetAddress.getLocalHost();
        String localHostIPAddress = localHostIP.getHostAddress();
        log.debug(new StringBuffer().append("Local host IP address = ").append(localHostIPAddress).toString());
      } catch (Exception e) {
        throw new Exception(new StringBuffer().append("Cannot get local host IP address: ").append(e).toString());
      }
    }

    return localHostIP;
  }

}
