package network365.agora.connector.smsc.smpp;

import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;

/**
 * This class tracks all of the persistent state needed to represent an SMPP
 * Initiator configuration, and allows users of this object to change the
 * state.
 * <p/>
 * This class does not guarantee that any updates will make it to the
 * persistent store.
 * <p/>
 * This class is an active object, and should be sanity-checked before going
 * into production.
 */
final class SmppInitiatorConfig
    extends SmppConnectorConfig
    implements Cloneable {
    // =========================================================================
    // section -- member variables
    // =========================================================================
    /**
     * The short description of this configuration.
     */
    private String description;
    /**
     * The AMS Account name this configuration relates to.
     */
    private String agoraAccount;
    /**
     * The AMS Account password used to log into AMS, and send/receive
     * messages.
     */
    private String agoraPassword;
    /**
     * The name of the queue on the AMS Account from which this configuration
     * reads messages to be sent to the SMSC.
     * <p/>
     * If a queue with the provided name does not exist when this config is
     * started, it will NOT be created - the config will fail and stop running.
     */
    private String agoraQueue;

    /**
     * The working mode of the SMSC configuration.  This can be one of
     * the {@link SessionMode} values.
     */
    private int mode;

    // smsc -- connection fields

    /**
     * The Internet host name or IP address of the SMSC.
     */
    private String smscHost;
    /**
     * The Internet host port of the SMSC.
     */
    private int smscPort;

    // smsc -- esme details

    /**
     * The ESME-side interface version to use when sending a Bind request.
     */
    private int esmeInterfaceVersion;
    /**
     * Specifies the system ID used by the ESME when binding with the SMSC.
     */
    private String esmeSystemId;
    /**
     * Specifies the system type of the ESME client during bind operations.
     */
    private String esmeSystemType;
    /**
     * The password assigned to this configuration.
     */
    private String esmePassword;
    /**
     * The local SME address for delivery receipts when using transceivers.
     */
    private String esmeAddressRange;
    /**
     * The TON mode used by the ESME during bind operations.
     */
    private byte esmeAddressRangeTon;
    /**
     * The NPI mode used by the ESME during bind operations.
     */
    private byte esmeAddressRangeNpi;
    /**
     * The number of milliseconds to wait between retries.
     */
    private int retryIntervalMillis;
    /**
     * The time delay that will be applied after submitting a message to
     * the SMSC.
     * <p/>
     * This value is in millisecond multiples.  This limits the <em>submission
     * rate</em>. When 0, there is no delay after message submission.
     */
    private int messageSubmissionDelayMillis;
    /**
     * Whether messages are non-delivered when the SMSC reports a throttling
     * error.
     */
    private boolean nonDeliverOnThrottlingError;

    // =========================================================================
    // Code
    // =========================================================================

    /**
     * Default constructor creates an object with default values.
     */
    public SmppInitiatorConfig() {
        // The defaults below produce an instance that still needs at least the host, port and
        // credentials set.
        super();
        this.description = "";
        this.agoraAccount = "";
        this.agoraPassword = "";
        // Same fallback name that setQueueName uses for null or empty input.
        this.agoraQueue = "inbox";
        this.mode = SessionMode.TRANSCEIVER;
        this.smscHost = "";
        this.smscPort = 0;
        this.esmeInterfaceVersion = EsmeInterfaceVersion.SMPP_3_3;

        this.esmeSystemId = "";
        this.esmeSystemType = "";
        this.esmePassword = "";
        this.esmeAddressRange = "";
        // Both default to 1, and 1 is within the sets accepted by the TON and NPI setters.
        this.esmeAddressRangeTon = 1;
        this.esmeAddressRangeNpi = 1;
        // Stored in milliseconds: 60000 reads back as 60 through getRetryInterval.
        this.retryIntervalMillis = 60000;
        this.messageSubmissionDelayMillis = 0;
        this.nonDeliverOnThrottlingError = false;
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    /**
     * Clones this object.
     *
     * @return new object that is a clone of this one.
     */
    public Object clone() {
        try {
            // A field-by-field copy; no field of this class is copied separately.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Returns null instead of throwing if the superclass refuses to clone.
            return null;
        }
    }

    /**
     * Gets the short description name for this configuration.
     *
     * @return The configuration short description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the short description name for this configuration.
     *
     * @param description The configuration short description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return The working mode of this configuration.
     */
    public int getSMSCMode() {
        return this.mode;
    }

    /**
     * Sets the working Session mode for this configuration.
     *
     * @param mode The working Session Mode.
     */
    public void setSMSCMode(int mode) {
        // Only the three SessionMode codes are accepted; anything else throws and leaves the
        // current mode unchanged.
        switch (mode) {
            case SessionMode.TRANSCEIVER:
            case SessionMode.TRANSMITTER:
            case SessionMode.RECEIVER:
                this.mode = mode;
                break;
            default:
                throw new IllegalArgumentException("Illegal value for SMSC Mode");
        }
    }

    /**
     * @return The ID used to log into AMS.
     */
    public String getAccountName() {
        return this.agoraAccount;
    }

    /**
     * Sets the ID used to log into AMS.
     */
    public void setAccountName(String accountId) {
        this.agoraAccount = accountId;
    }

    /**
     * @return The password used to log into AMS.
     */
    public String getAccountPassword() {
        return this.agoraPassword;
    }

    /**
     * Sets the password used to log into AMS.
     */
    public void setAccountPassword(String password) {
        this.agoraPassword = password;
    }

    /**
     * @return The name of the queue on AMS where SMPP reads from.
     */
    public String getQueueName() {
        return this.agoraQueue;
    }

    /**
     * Sets the name of the queue on AMS where SMPP reads from.
     *
     * @param queue The AMS queue name for the SMPP translator.
     */
    public void setQueueName(String queue) {
        // Null or empty input falls back to "inbox", so the stored queue name is never empty after
        // this call.
        if (queue == null || queue.equals("")) {
            queue = "inbox";
        }
        this.agoraQueue = queue;
    }

    /**
     * @return The interval in seconds that this SMPP Initiator will delay
     *         after a connection failure to the SMSC Host, before retrying.
     */
    public int getRetryInterval() {
        // Integer division truncates, so 1500 ms reads back as 1.
        return (int) (this.retryIntervalMillis / 1000);
    }

    /**
     * Sets the interval in seconds that this SMPP Initiator will delay after
     * a connection failure to the SMSC Host, before retrying.
     *
     * @param seconds retry interval in seconds, must not be negative.
     * @throws IllegalArgumentException if the interval is less than zero.
     */
    public void setRetryInterval(int seconds) {
        // Zero is accepted. Only negative values are rejected.
        if (seconds < 0) {
            throw new IllegalArgumentException("Retry interval must be a positive value");
        }
        // Converted to milliseconds, so setRetryInterval(30) stores 30000.
        this.retryIntervalMillis = seconds * 1000;
    }

    /**
     * @return The host name or IP address of the SMSC.
     */
    public String getSMSCHost() {
        return this.smscHost;
    }

    /**
     * Sets the host name or IP address of the SMSC.
     *
     * @param smscHostName The SMSC hostname to connect to.
     */
    public void setSMSCHost(String smscHostName) {
        this.smscHost = smscHostName;
    }

    /**
     * @return The port that the SMSC listens for connections on.
     */
    public int getSMSCPort() {
        return this.smscPort;
    }

    /**
     * Sets the port that the SMSC listens for connections on.
     *
     * @param smscPort The SMSC port to connect to.
     */
    public void setSMSCPort(int smscPort) {
        // Zero is accepted and matches the constructor default.
        if ((smscPort < 0) || (smscPort > 65535)) {
            throw new IllegalArgumentException("The SMSC port number must be in the range 0..65535");
        }
        this.smscPort = smscPort;
    }

    /**
     * @return The interface version to negotiate with the SMSC.
     */
    public int getEsmeInterfaceVersion() {
        return this.esmeInterfaceVersion;
    }

    /**
     * @param version the interface version to negotiate with the SMSC
     */
    public void setEsmeInterfaceVersion(int version) {
        // Only the three EsmeInterfaceVersion codes are accepted; other values throw and keep the
        // previous version.
        switch (version) {
            case EsmeInterfaceVersion.SMPP_3_3_LEGACY:
            case EsmeInterfaceVersion.SMPP_3_3:
            case EsmeInterfaceVersion.SMPP_3_4:
                esmeInterfaceVersion = version;
                break;
            default:
                throw new IllegalArgumentException("Illegal Interface Version selected.");
        }
    }

    /**
     * @return The system ID that is used to bind with the SMSC.
     */
    public String getSMSCSystemId() {
        return this.esmeSystemId;
    }

    /**
     * Sets the system ID that is used to bind with the SMSC.
     *
     * @param systemId the system ID for binding
     */
    public void setSMSCSystemId(String systemId) {
        // Length counts Java chars, not bytes. A null argument throws NullPointerException here
        // before any assignment.
        if (systemId.length() > 15) {
            throw new IllegalArgumentException("The maximum System ID length is 15 characters");
        }
        this.esmeSystemId = systemId;
    }

    /**
     * @return The system Type during binding operations.
     */
    public String getSMSCSystemType() {
        return this.esmeSystemType;
    }

    /**
     * Sets the system System Type during binding operations.
     *
     * @param systemType the system Type for binding
     */
    public void setSMSCSystemType(String systemType) {
        // Limit is 12 chars. Null throws NullPointerException from length().
        if (systemType.length() > 12) {
            throw new IllegalArgumentException("The maximum System Type length is 12 characters");
        }
        this.esmeSystemType = systemType;
    }

    /**
     * @return The password that is used when binding with the SMSC.
     */
    public String getSMSCPassword() {
        return this.esmePassword;
    }

    /**
     * Sets the password that is used when binding with the SMSC.
     *
     * @param password the system password for binding
     */
    public void setSMSCPassword(String password) {
        // Limit is 8 chars. Null throws NullPointerException from length().
        if (password.length() > 8) {
            throw new IllegalArgumentException("The maximum password length is 8 characters");
        }
        this.esmePassword = password;
    }

    /**
     * @return The local SME address range during binding operations.
     */
    public String getSMSCReceiverListenAddress() {
        return this.esmeAddressRange;
    }

    /**
     * Sets the local SME address during binding operations.
     *
     * @param addressRange the local SME address range for binding
     */
    public void setSMSCReceiverListenAddress(String addressRange) {
        // Limit is 40 chars. Null throws NullPointerException from length().
        if (addressRange.length() > 40) {
            throw new IllegalArgumentException("The maximum address range length is 40 characters");
        }
        this.esmeAddressRange = addressRange;
    }

    /**
     * @return The required local SME Type of Number during binding operations.
     */
    public int getSMSCReceiverListenTON() {
        return this.esmeAddressRangeTon;
    }

    /**
     * Sets the required local SME Type of Number during binding operations.
     *
     * @param ton the local SME Type of Number for binding
     */
    public void setSMSCReceiverListenTON(int ton) {
        // Only 0 through 6 are stored. Each fits in a byte, and the getter widens it back to int
        // unchanged.
        switch (ton) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                esmeAddressRangeTon = (byte) ton;
                break;
            default:
                throw new IllegalArgumentException(new StringBuffer().
                        append("Illegal TON: ").
                        append(ton).
                        toString());
        }
    }

    /**
     * @return The required local SME Numeric Plan Indicator during binding
     *         operations.
     */
    public int getSMSCReceiverListenNPI() {
        return this.esmeAddressRangeNpi;
    }

    /**
     * Sets the required local SME Numeric Plan Indicator during binding
     * operations.
     *
     * @param npi the local SME Numeric Plan Indicator for binding
     */
    public void setSMSCReceiverListenNPI(int npi) {
        // Gaps are deliberate: 2 and 7 throw, as does anything above 10. Accepted values fit in a
        // byte.
        switch (npi) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                esmeAddressRangeNpi = (byte) npi;
                break;
            default:
                throw new IllegalArgumentException(new StringBuffer().
                        append("Illegal NPI: ").
                        append(npi).
                        toString());
        }
    }

    /**
     * @return Configuration message submission delay (throughput rate limit),
     *         in milliseconds.
     */
    public int getSMSCMessageSubmissionDelayMillis() {
        return messageSubmissionDelayMillis;
    }

    /**
     * @param msgSubmissionDelay configuration message submission delay
     *                           (throughput rate limit), in milliseconds.
     */
    public void setSMSCMessageSubmissionDelayMillis(int msgSubmissionDelay) {
        // Zero is accepted and means no delay after submission.
        if (msgSubmissionDelay < 0) {
            throw new IllegalArgumentException("Message submission delay value must be positive");
        }
        this.messageSubmissionDelayMillis = msgSubmissionDelay;
    }

    /**
     * @return Whether messages are non-delivered on throttling errors.
     */
    public boolean getSMSCNonDeliverOnThrottlingError() {
        return nonDeliverOnThrottlingError;
    }

    /**
     * @param nonDeliver whether messages should be non-delivered on
     *                   throttling errors.
     */
    public void setSMSCNonDeliverOnThrottlingError(boolean nonDeliver) {
        this.nonDeliverOnThrottlingError = nonDeliver;
    }

    /**
     * Modes in which the ESME can run.
     */
    public interface SessionMode {

        /**
         * These codes are the only values setSMSCMode accepts.
         */
        int TRANSCEIVER = 3;

        int TRANSMITTER = 1;

        int RECEIVER = 2;

    }

    /**
     * The range of interface versions supported by the ESME.
     */
    public interface EsmeInterfaceVersion {

        /**
         * These codes are the only values setEsmeInterfaceVersion accepts.
         */
        int SMPP_3_3_LEGACY = 0;

        int SMPP_3_3 = 1;

        int SMPP_3_4 = 2;

    }

}
