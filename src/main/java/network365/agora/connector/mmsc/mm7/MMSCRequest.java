package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.AddressType;
import com.openwave.mms.mm7.Recipient;
import com.openwave.mms.mm7.util.Utils;

import java.util.Calendar;

/**
 * The MMSCRequest class holds the common fields of an MM7 request
 * received from an MMSC.
 */
abstract class MMSCRequest {

    /**
     * Set once by the subclass constructor, e.g. "ReadReply".
     */
    private String messageType;

    /**
     * Package-private, so only subclasses in this package can create requests.
     */
    MMSCRequest(String messageType) {
        this.messageType = messageType;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }

    /**
     * Returns the MM7 Transaction ID for this MMSC request.
     *
     * @return the Transaction ID.
     */
    public String getTransID() {
        return transID;
    }

    public void setMM7Version(String mm7Version) {
        this.mm7version = mm7Version;
    }

    /*
         * Returns the mm7version that used for this transaction.
         *
         */
    public String getMM7Version() {
        return mm7version;
    }

    /**
     * Sets the message identifier assigned by the MMS Relay/Server.
     *
     * @param mmsRelayServerID the MMS Relay/Server ID.
     */
    public void setMMSRelayServerID(String mmsRelayServerID) {
        this.mmsRelayServerID = mmsRelayServerID;
    }


    /**
     * Returns the message identifier assigned by the MMS Relay/Server.
     *
     * @return the MMS Relay/Server ID.
     */
    public String getMMSRelayServerID() {
        return mmsRelayServerID;
    }

    public void setMessageID(String msgID) {
        this.msgID = msgID;
    }

    /**
     * Returns the mesage identifier assigned for this
     * MMSC request.
     *
     * @return the message identifier
     */
    public String getMessageID() {
        return msgID;
    }

    public void setVASID(String vasID) {
        this.vasID = vasID;
    }

    /**
     * Returns the Value Added Service ID for this MMSC request.
     *
     * @return the Value Added Service ID
     */
    public String getVASID() {
        return vasID;
    }

    public void setVASPID(String vaspID) {
        this.vaspID = vaspID;
    }

    /**
     * Returns the Value Added Service Provider ID for this MMSC request.
     *
     * @return the Value Added Service Provider ID
     */
    public String getVASPID() {
        return vaspID;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Returns the status text for this MMSC request.
     *
     * @return the status text
     */
    public String getStatusText() {
        return statusText;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    /**
     * Returns the status for this MMSC request.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    public void setSenderAddr(String sender) {
        this.sender = sender;
    }

    /**
     * Returns the address of the sender of this MMSC request.
     *
     * @return the sender address
     */
    public String getSenderAddr() {
        return sender;
    }

    public void setSenderAddrType(AddressType senderType) {
        this.senderType = senderType;
    }

    /**
     * Returns the type of address the sender of
     * the MMSC request is using.
     *
     * @return the sender address type
     */
    public AddressType getSenderAddrType() {
        return senderType;
    }

    public void setRecipient(Recipient recipient) {
        this.recipient = recipient;
    }

    /**
     * Returns the recipient of the MMSC request.
     *
     * @return the recipient address
     */
    public Recipient getRecipient() {
        return recipient;
    }

    /**
     * Kept as raw ISO 8601 text; getDate does the parsing.
     */
    public void setDate(String date) {
        this.date = date;
    }

    /*
    * Returns the ISO 8601 date of this MMSC request as a Calendar,
    * or null if no date is set.
    *
    * @return the date.
    */
    public Calendar getDate() {
        // Null when no date is set or the date is an empty string. Otherwise the text is parsed as
        // ISO 8601 on every call.
        Calendar cal = null;
        if ((date != null) &&
                (!date.equals(""))) {
            cal = Utils.convertDateFromISO8601(this.date);
        }
        return cal;
    }

    /**
     * Field initializers run before the constructor body, so text fields start as empty strings.
     * recipient, senderType and date start as null.
     */
    private String transID = "";
    private String mm7version = "";
    private String mmsRelayServerID = "";
    private String msgID = "";
    private String vaspID = "";
    private String vasID = "";
    private Recipient recipient;
    private String sender = "";
    private AddressType senderType;
    private String date;
    private String status = "";
    private String statusText = "";

}
