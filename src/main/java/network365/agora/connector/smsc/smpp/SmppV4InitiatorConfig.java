package network365.agora.connector.smsc.smpp;

import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4SmeAddress;

/**
 * Configuration for an SmppV4Initiator.
 */
public class SmppV4InitiatorConfig
    extends SmppConnectorConfig implements Cloneable {

  private String description, agoraAccount, agoraPassword, agoraQueue;
  private int mode;
  /**
   * failoverSmscHost is empty (no failover) and failoverSmscPort 0 until set.
   */
  private String smscHost, failoverSmscHost;
  private int smscPort, failoverSmscPort;
  private String esmeSystemId, esmeSystemType, esmePassword, esmeAddressRange;
  private byte esmeAddressRangeTon, esmeAddressRangeNpi;
  private int retryIntervalMillis, maxReconnectionAttempts;
  private int messageSubmissionDelayMillis;
  private int[] transientSmppErrorCodes;
  private String recipientMsnSuffix;

  private boolean additionalParametersEnabled = false;

  private int bindParameterFacilitiesMask = 0;
  private int submitSmParameterMessageClass = 0xffff;
  private int submitSmParameterMessagingMode = 0;
  private int submitSmParameterTelematicInterworking = 0xff;
  private int submitSmParameterSmDefaultMessageId = 0xff;
  /**
   * These arrays start empty, not null. Their setters store whatever is passed, null included.
   */
  private byte[] submitSmParameterPrivacyAuthenticationString = new byte[0];
  private byte[] submitSmParameterPDCMessageClass = new byte[0];
  private byte[] submitSmParameterPDCPresentationOptions = new byte[0];
  private byte[] submitSmParameterPDCAlertingMechanism = new byte[0];
  private byte[] submitSmParameterPDCTeleservice = new byte[0];
  private byte[] submitSmParameterPDCPredefinedMessage = new byte[0];
  private byte[] submitSmParameterOriginatorSubaddress = new byte[0];
  private byte[] submitSmParameterDestinationSubaddress = new byte[0];

  /**
   * Constructs a Config object. Individual setters must be used to configure
   * the resulting Config.
   */
  public SmppV4InitiatorConfig() {
    this.description = "";
    this.agoraAccount = "";
    this.agoraPassword = "";
    // "inbox" is the same fallback that setQueueName applies to null or empty names.
    this.agoraQueue = "inbox";
    this.retryIntervalMillis = 60000;
    this.maxReconnectionAttempts = 10;
    this.messageSubmissionDelayMillis = 0;
    this.mode = SessionMode.TRANSMITTER;
    this.smscHost = "";
    this.smscPort = 0;
    this.failoverSmscHost = "";
    this.esmeSystemId = "";
    this.esmeSystemType = "";
    this.esmePassword = "";
    this.esmeAddressRange = "";
    this.esmeAddressRangeTon = 1;
    this.esmeAddressRangeNpi = 1;
    // The constructor goes through no setter, so these defaults bypass the setter range checks.
    this.transientSmppErrorCodes = new int[]{88};
    this.recipientMsnSuffix = "";

    // The charsets are stored by the superclass setters.
    this.setSmscDefaultCharset("ASCII");
    this.setSmscSecondaryCharset("JIS0208");
  }

  public Object clone() {
    try {
      // The copy is shallow. The transient-code and byte arrays are shared with this instance
      // until a setter replaces them. setTransientSmppErrorCodes always installs a new array, so
      // it ends the sharing for that field.
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  public interface SessionMode {
    int TRANSMITTER = 1; // SMSC is a transmitter
    int RECEIVER = 2; // SMSC is a receiver
    int TRANSCEIVER = 3; // SMSC is a transceiver
  }

  /**
   * Returns a short description of the SMSC.
   */
  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = value;
  }

  /**
   * Returns 1, 2 or 3 for SMSC transmitter, SMSC receiver and SMSC transceiver
   * respectively.
   */
  public int getSMSCMode() {
    return mode;
  }

  public void setSMSCMode(int value) {
    switch (value) {
      case SessionMode.TRANSMITTER:
      case SessionMode.RECEIVER: {
        this.mode = value;
        break;
      }
      default: {
        throw new IllegalArgumentException("Illegal value for SMSC Mode");
      }
    } // end switch
  }

  /**
   * Returns the Agora account user name.
   */
  public String getAccountName() {
    return agoraAccount;
  }

  public void setAccountName(String value) {
    agoraAccount = value;
  }

  /**
   * Returns the password of Agora account.
   */
  public String getAccountPassword() {
    return agoraPassword;
  }

  public void setAccountPassword(String value) {
    this.agoraPassword = value;
  }

  /**
   * Returns the name of the queue that should receive delivered messages.
   * A null or empty name selects the "inbox" queue.
   */
  public String getQueueName() {
    return agoraQueue;
  }

  public void setQueueName(String value) {
    // Null and "" both map to "inbox", so the getter never returns null after this setter runs.
    if (value == null || value.equals("")) {
      value = "inbox";
    }
    this.agoraQueue = value;
  }

  /**
   * Returns the number of seconds to wait between connection attempts.
   */
  public int getRetryInterval() {
    // Integer division truncates to whole seconds, e.g. 1500 ms would read as 1. Values stored by
    // the setter are always whole seconds, e.g. 30 is stored as 30000.
    return (int) (retryIntervalMillis / 1000L);
  }

  public void setRetryInterval(int value) {
    // Zero is accepted, meaning no wait between attempts.
    if (value < 0) {
      throw new IllegalArgumentException("Retry interval must be a positive value");
    }
    this.retryIntervalMillis = value * 1000;
  }

  /**
   * Returns the maximum number of reconnection attempts.
   */
  public int getMaxReconnectionAttempts() {
    return maxReconnectionAttempts;
  }

  public void setMaxReconnectionAttempts(int value) {
    // Zero is accepted.
    if (value < 0) {
      throw new IllegalArgumentException("Value must be positive");
    }
    this.maxReconnectionAttempts = value;
  }

  /**
   * Returns the host name or IP address of the SMSC.
   */
  public String getSMSCHost() {
    return smscHost;
  }

  public void setSMSCHost(String value) {
    this.smscHost = value;
  }

  /**
   * Returns the port number of the SMSC.
   */
  public int getSMSCPort() {
    return smscPort;
  }

  public void setSMSCPort(int value) {
    // Both bounds are inclusive, so 0 and 65535 are valid. The default port is 0.
    if (value < 0 || value > 0xffff) {
      throw new IllegalArgumentException("The SMSC port number must be in the range 0..65535");
    }
    this.smscPort = value;
  }

  /**
   * Returns the host name or IP address of the failover SMSC.
   */
  public String getFailoverSmscHost() {
    return failoverSmscHost;
  }

  public void setFailoverSmscHost(String value) {
    this.failoverSmscHost = value;
  }

  /**
   * Returns the port number of the failover SMSC.
   */
  public int getFailoverSmscPort() {
    return failoverSmscPort;
  }

  public void setFailoverSmscPort(int value) {
    if (value < 0 || value > 0xffff) {
      throw new IllegalArgumentException("The failover SMSC port number must be in the range 0..65535");
    }
    this.failoverSmscPort = value;
  }

  /**
   * Returns the system ID used by the ESME to identify itself to the SMSC.
   */
  public String getSMSCSystemId() {
    return esmeSystemId;
  }

  public void setSMSCSystemId(String value) {
    // A null value throws NullPointerException from length() rather than IllegalArgumentException.
    // The same holds for the other length-checked setters below.
    if (value.length() > 15) {
      throw new IllegalArgumentException("The maximum System ID length is 15 characters");
    }
    this.esmeSystemId = value;
  }

  /**
   * Returns the system type used by the ESME to identify itself to the SMSC.
   */
  public String getSMSCSystemType() {
    return esmeSystemType;
  }

  public void setSMSCSystemType(String value) {
    if (value.length() > 12) {
      throw new IllegalArgumentException("The maximum System Type length is 12 characters");
    }
    this.esmeSystemType = value;
  }

  /**
   * Returns the password used by the ESME to identify itself to the SMSC.
   */
  public String getSMSCPassword() {
    return esmePassword;
  }

  public void setSMSCPassword(String value) {
    if (value.length() > 8) {
      throw new IllegalArgumentException("The maximum password length is 8 characters");
    }
    this.esmePassword = value;
  }

  /**
   * Returns the address range to give to the SMSC when the ESME binds to it.
   */
  public String getSMSCReceiverListenAddress() {
    return esmeAddressRange;
  }

  public void setSMSCReceiverListenAddress(String value) {
    if (value.length() > 40) {
      throw new IllegalArgumentException("The maximum address range length is 40 characters");
    }
    this.esmeAddressRange = value;
  }

  /**
   * Returns the type of number used in the listen address.
   */
  public int getSMSCReceiverListenTON() {
    return esmeAddressRangeTon;
  }

  public void setSMSCReceiverListenTON(int value) {
    // Validity is decided by SmppV4SmeAddress. Only values it accepts are narrowed to a byte here.
    if (!SmppV4SmeAddress.isValidTon(value)) {
      throw new IllegalArgumentException("Illegal TON: " + value);
    }
    this.esmeAddressRangeTon = (byte) value;
  }

  /**
   * Returns the numbering plan of the address.
   */
  public int getSMSCReceiverListenNPI() {
    return esmeAddressRangeNpi;
  }

  public void setSMSCReceiverListenNPI(int value) {
    if (!SmppV4SmeAddress.isValidNpi(value)) {
      throw new IllegalArgumentException("Illegal NPI: " + value);
    }
    this.esmeAddressRangeNpi = (byte) value;
  }

  /**
   * Returns the delay to insert between sending individual messages to the
   * SMSC in ms.
   */
  public int getSMSCMessageSubmissionDelayMillis() {
    return this.messageSubmissionDelayMillis;
  }

  public void setSMSCMessageSubmissionDelayMillis(int value) {
    // Zero means messages are submitted with no added delay.
    if (value < 0) {
      throw new IllegalArgumentException("Message submission delay value must be positive");
    }
    this.messageSubmissionDelayMillis = value;
  }

  /**
   * Get the set of SMPP error codes treated as transient. By default, the
   * only transient error code is 88.
   *
   * @return The set of error codes. The array returned is a copy of the internal
   * set; changes will not be reflected in this instance.
   */
  public int[] getTransientSmppErrorCodes() {
    // A copy is returned, so callers cannot alter the stored codes. An empty array is returned if
    // the set was cleared.
    int[] result = new int[transientSmppErrorCodes.length];
    System.arraycopy(transientSmppErrorCodes, 0, result, 0, result.length);
    return result;
  }

  /**
   * Set the set of SMPP error codes treated as transient. A null value
   * clears the set.
   *
   * @param value The set of error codes.
   */
  public void setTransientSmppErrorCodes(int[] value) {
    if (value == null) {
      transientSmppErrorCodes = new int[0];
    }
    else {
      // The input is copied, so later changes to the caller's array have no effect here.
      transientSmppErrorCodes = new int[value.length];
      System.arraycopy(value, 0, transientSmppErrorCodes, 0, value.length);
    }
  }

  /**
   * Get the suffix appended to recipient MSNs. Empty by default.
   *
   * @return The suffix, if any.
   */
  public String getRecipientMsnSuffix() {
    return recipientMsnSuffix;
  }

  public void setRecipientMsnSuffix(String value) {
    // Null is normalised to "", so callers can append the suffix without a null check.
    if (value == null) {
      value = "";
    }
    this.recipientMsnSuffix = value;
  }

  /**
   * Get whether additional submit_sm parameters are enabled.
   *
   * @return the additionalParametersEnabled
   */
  public boolean getAdditionalParametersEnabled() {
    return additionalParametersEnabled;
  }

  /**
   * Set whether additional submit_sm parameters are enabled.
   *
   * @param enabled the additionalParametersEnabled to set
   */
  public void setAdditionalParametersEnabled(boolean enabled) {
    this.additionalParametersEnabled = enabled;
  }

  /**
   * Get the bind facilities mask.
   *
   * @return the bindParameterFacilitiesMask
   */
  public int getBindParameterFacilitiesMask() {
    return bindParameterFacilitiesMask;
  }

  /**
   * Sets the bind facilities mask.
   *
   * @param value the bindParameterFacilitiesMask to set
   */
  public void setBindParameterFacilitiesMask(int value) {
    this.bindParameterFacilitiesMask = value;
  }

  /**
   * Get the default Message Class parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterMessageClass
   */
  public int getSubmitSmParameterMessageClass() {
    return submitSmParameterMessageClass;
  }

  /**
   * Set the default Message Class parameter of submit_sm PDUs.
   *
   * @param value submit_sm Message Class parameter
   */
  public void setSubmitSmParameterMessageClass(int value) {
    this.submitSmParameterMessageClass = value;
  }

  /**
   * Get the default Messaging_Mode parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterMessagingMode
   */
  public int getSubmitSmParameterMessagingMode() {
    return submitSmParameterMessagingMode;
  }

  /**
   * Set the default Messaging_Mode parameter of submit_sm PDUs.
   *
   * @param value submit_sm Messaging mode parameter
   */
  public void setSubmitSmParameterMessagingMode(int value) {
    this.submitSmParameterMessagingMode = value;
  }

  /**
   * Get the default telematic interworking parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterTelematicInterworking
   */
  public int getSubmitSmParameterTelematicInterworking() {
    return submitSmParameterTelematicInterworking;
  }

  /**
   * Set the default telematic interworking parameter of submit_sm PDUs.
   *
   * @param value submit_sm Telematic Interworking parameter
   */
  public void setSubmitSmParameterTelematicInterworking(int value) {
    this.submitSmParameterTelematicInterworking = value;
  }

  public int getSubmitSmParameterSmDefaultMessageId() {
    return submitSmParameterSmDefaultMessageId;
  }

  public void setSubmitSmParameterSmDefaultMessageId(int v) {
    this.submitSmParameterSmDefaultMessageId = v;

  }

  /**
   * Get the default privacy authentication string of submit_sm PDUs.
   *
   * @return the submitSmParameterPrivacyAuthenticationString
   */
  public byte[] getSubmitSmParameterPrivacyAuthenticationString() {
    // The stored array itself is returned, not a copy, so changes by the caller are seen by this
    // config. The same holds for the other byte-array getters.
    return submitSmParameterPrivacyAuthenticationString;
  }

  /**
   * Set the default privacy authentication string of submit_sm PDUs.
   *
   * @param value the submitSmParameterPrivacyAuthenticationString to set
   */
  public void setSubmitSmParameterPrivacyAuthenticationString(byte[] value) {
    this.submitSmParameterPrivacyAuthenticationString = value;
  }

  /**
   * Get the default PDC message class parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterPDCMessageClass
   */
  public byte[] getSubmitSmParameterPDCMessageClass() {
    return submitSmParameterPDCMessageClass;
  }

  /**
   * Set the default PDC message class parameter of submit_sm PDUs.
   *
   * @param value the submitSmParameterPDCMessageClass to set
   */
  public void setSubmitSmParameterPDCMessageClass(byte[] value) {
    this.submitSmParameterPDCMessageClass = value;
  }

  /**
   * Get the default PDC presentation options of submit_sm PDUs.
   *
   * @return the submitSmParameterPDCPresentationOptions
   */
  public byte[] getSubmitSmParameterPDCPresentationOptions() {
    return submitSmParameterPDCPresentationOptions;
  }

  /**
   * Set the default PDC presentation options of submit_sm PDUs.
   *
   * @param value the submitSmParameterPDCPresentationOptions to set
   */
  public void setSubmitSmParameterPDCPresentationOptions(byte[] value) {
    this.submitSmParameterPDCPresentationOptions = value;
  }

  /**
   * Get the default PDC alerting mechanism parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterPDCAlertingMechanism
   */
  public byte[] getSubmitSmParameterPDCAlertingMechanism() {
    return submitSmParameterPDCAlertingMechanism;
  }

  /**
   * Set the default PDC alerting mechanism parameter of submit_sm PDUs.
   *
   * @param value the submitSmParameterPDCAlertingMechanism to set
   */
  public void setSubmitSmParameterPDCAlertingMechanism(byte[] value) {
    this.submitSmParameterPDCAlertingMechanism = value;
  }

  /**
   * Get the default PDC teleservice parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterPDCTeleservice
   */
  public byte[] getSubmitSmParameterPDCTeleservice() {
    return submitSmParameterPDCTeleservice;
  }

  /**
   * Set the default PDC teleservice parameter of submit_sm PDUs.
   *
   * @param value the submitSmParameterPDCTeleservice to set
   */
  public void setSubmitSmParameterPDCTeleservice(byte[] value) {
    this.submitSmParameterPDCTeleservice = value;
  }

  /**
   * Get the default PDC predefined message parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterPDCPredefinedMessage
   */
  public byte[] getSubmitSmParameterPDCPredefinedMessage() {
    return submitSmParameterPDCPredefinedMessage;
  }

  public void setSubmitSmParameterPDCPredefinedMessage(byte[] value) {
    this.submitSmParameterPDCPredefinedMessage = value;
  }

  /**
   * Get the default originator subaddress parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterOriginatorSubaddress
   */
  public byte[] getSubmitSmParameterOriginatorSubaddress() {
    return submitSmParameterOriginatorSubaddress;
  }

  public void setSubmitSmParameterOriginatorSubaddress(byte[] value) {
    this.submitSmParameterOriginatorSubaddress = value;
  }

  /**
   * Get the default destination subaddress parameter of submit_sm PDUs.
   *
   * @return the submitSmParameterDestinationSubaddress
   */
  public byte[] getSubmitSmParameterDestinationSubaddress() {
    return submitSmParameterDestinationSubaddress;
  }

  /**
   * Set the default destination subaddress parameter of submit_sm PDUs.
   *
   * @param value submit_sm destination subaddress parameter
   */
  public void setSubmitSmParameterDestinationSubaddress(byte[] value) {
    this.submitSmParameterDestinationSubaddress = value;
  }
}
