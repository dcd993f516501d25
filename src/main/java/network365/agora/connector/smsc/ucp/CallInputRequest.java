package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP Call Input Request.
 */
public class CallInputRequest extends UcpRequest {

    /** Recipient address (in international format) */
    protected String recipientAddress;

    /**
     * The FIELD_ constants give each value's position in the fields array. They must stay below
     * FIELDCOUNT.
     */
    protected static final int FIELD_RECIPIENT_ADDRESS = 0;

    /** Originator address (in international format) */
    protected String originatorAddress = null;

    protected static final int FIELD_ORIGINATOR_ADDRESS = 1;

    /** Authentication code */
    protected String authenticationCode = null;

    protected static final int FIELD_AUTHENTICATION_CODE = 2;

    /** Message type ( refer to MSGTYPE_ constants ) */
    protected int messageType = MSGTYPE_TEXT;

    protected static final int FIELD_MESSAGE_TYPE = 3;

    /** Message body */
    protected String messageBody = null;

    protected static final int FIELD_MESSAGE_BODY = 4;

    /**
     * decode rejects any field array whose length is not exactly five.
     */
    protected static final int FIELDCOUNT = 5;

    // Helper to/from byte[] methods

    public byte[][] encode(ProtocolInformation pi) throws EncodeException {
        // Create return array
        byte[][] fields = new byte[FIELDCOUNT][];

        // Copy recipientAddress
        fields[FIELD_RECIPIENT_ADDRESS] = NumericStringField
                .encode(recipientAddress);

        // Copy originatorAddress
        if (originatorAddress != null)
            fields[FIELD_ORIGINATOR_ADDRESS] = NumericStringField
                    .encode(originatorAddress);

        // Copy authenticationCode
        if (authenticationCode != null)
            fields[FIELD_AUTHENTICATION_CODE] = NumericStringField
                    .encode(authenticationCode);

        // Copy messageType
        fields[FIELD_MESSAGE_TYPE] = DecimalIntField.encode(messageType);

        // Copy messageBody
        if (messageBody != null)
            switch (messageType) {
            // The body encoding follows the type: numeric bodies go through the numeric string
            // field, text through the coded string field using pi's character set.
            case MSGTYPE_NUMERIC:
                fields[FIELD_MESSAGE_BODY] = NumericStringField
                        .encode(messageBody);
                break;

            case MSGTYPE_TEXT:
                fields[FIELD_MESSAGE_BODY] = CodedStringField.encode(
                        messageBody, pi);
                break;

            // The type is checked only when a body is present. With a null body, messageType is
            // encoded without this check.
            default:
                throw new EncodeException("Illegal message type");
            }

        // Return
        return fields;
    }

    /**
     * The recipient and message type are required and throw code 2 if absent. The originator,
     * authentication code and body reset to null when absent, so a reused object keeps no earlier
     * values.
     */
    public void decode(byte[][] fields, ProtocolInformation pi)
            throws DecodeException {
        byte[] field;

        // Check we have a field for each entry
        if (fields.length != FIELDCOUNT)
            throw new DecodeException("Incorrect number of fields");

        // Copy recipientAddress
        field = fields[FIELD_RECIPIENT_ADDRESS];
        if (field != null)
            recipientAddress = NumericStringField.decode(field);
        else
            throw new DecodeException(2, "Missing Recipient Address");

        // Copy originatorAddress
        field = fields[FIELD_ORIGINATOR_ADDRESS];
        if (field != null)
            originatorAddress = NumericStringField.decode(field);
        else
            originatorAddress = null;

        // Copy authenticationCode
        field = fields[FIELD_AUTHENTICATION_CODE];
        if (field != null)
            authenticationCode = NumericStringField.decode(field);
        else
            authenticationCode = null;

        // Copy messageType
        field = fields[FIELD_MESSAGE_TYPE];
        if (field != null)
            messageType = DecimalIntField.decode(field);
        else
            throw new DecodeException(2, "Missing Message Type");

        // Copy messageBody
        field = fields[FIELD_MESSAGE_BODY];
        // The body decoder depends on the type decoded just above, so the type must be read first.
        switch (messageType) {
        case MSGTYPE_NUMERIC:
            if (field != null)
                messageBody = NumericStringField.decode(field);
            else
                messageBody = null;
            break;

        case MSGTYPE_TEXT:
            if (field != null)
                messageBody = CodedStringField.decode(field, pi);
            else
                messageBody = null;
            break;

        // An unknown type is rejected even when the body field is empty.
        default:
            throw new DecodeException(2, "Illegal Message Type "
                    + messageType);
        }
    }

    // String helper

    /**
     * Obtain this object as a string of text.
     * 
     * @return the string representation of this object.
     */

    public String toString() {
        // Null values print as "<NULL>", and the type prints as name plus number, e.g.
        // "MSGTYPE_TEXT (3)".
        StringBuffer sb = new StringBuffer();

        sb.append("CallInputRequest {");
        sb.append('\n');

        sb.append("   recipientAddress = ");
        if (recipientAddress != null)
            sb.append(recipientAddress);
        else
            sb.append("<NULL>");
        sb.append('\n');

        sb.append("   originatorAddress = ");
        if (originatorAddress != null)
            sb.append(originatorAddress);
        else
            sb.append("<NULL>");
        sb.append('\n');

        sb.append("   authenticationCode = ");
        if (authenticationCode != null)
            sb.append(authenticationCode);
        else
            sb.append("<NULL>");
        sb.append('\n');

        sb.append("   messageTypee = ");
        switch (messageType) {
        case MSGTYPE_NUMERIC:
            sb.append("MSGTYPE_NUMERIC");
            break;

        case MSGTYPE_TEXT:
            sb.append("MSGTYPE_TEXT");
            break;

        default:
            sb.append("UNKNOWN");
            break;
        }
        sb.append(" (");
        sb.append(messageType);
        sb.append(')');
        sb.append('\n');

        sb.append("   messageBody = ");
        if (messageBody != null)
            sb.append(messageBody);
        else
            sb.append("<NULL>");
        sb.append('\n');

        sb.append('}');

        return sb.toString();
    }

    /** Construct a new Call Input Request */
    public CallInputRequest() {
        // Operation 1, shared with CallInputSuccess and CallInputError.
        super(1);
    }

    /**
     * Set the recipient address ( in international format ).
     * 
     * @param addr
     *            the address in internation form ( for example
     *            "+447700900000"
     * @exception IllegalArgumentException
     *                if the specified address is longer than 16 characters
     */

    public void setRecipientAddress(String addr) {
        // Unlike the originator, null is not accepted here: addr.length() throws
        // NullPointerException.
        if (addr.length() > 16)
            throw new IllegalArgumentException("Address too long");

        recipientAddress = addr;
    }

    /**
     * Get the recipient address ( in internation form ).
     * 
     * @return the address in internation form ( for example "+447700900000"
     *         )
     */

    public String getRecipientAddress() {
        return recipientAddress;
    }

    /**
     * Set the originator address ( in international format ).
     * 
     * @param addr
     *            the address in internation form ( for example
     *            "+447700900000" ); or null to remove component.
     * @exception IllegalArgumentException
     *                if the specified address is longer than 16 characters
     */

    public void setOriginatorAddress(String addr) {
        // Null removes the originator, and encode then leaves that field empty.
        if (addr != null && addr.length() > 16)
            throw new IllegalArgumentException("Address too long");

        originatorAddress = addr;
    }

    /**
     * Get the originator address ( in internation form ).
     * 
     * @return the address in internation form ( for example "+447700900000"
     *         ) or null
     */

    public String getOriginatorAddress() {
        return originatorAddress;
    }

    /** Message type where the message body is numeric */
    public static final int MSGTYPE_NUMERIC = 2;

    /** Message type where the message body is alphanumeric text */
    public static final int MSGTYPE_TEXT = 3;

    /**
     * Set the message type.
     * 
     * @param type
     *            the message type (must be one of MSGTYPE_ constants)
     * @exception IllegalArgumentException
     *                if the message type is invalid.
     */

    public void setMessageType(int type) {
        // Only 2 and 3 pass. The default, when this is never called, is MSGTYPE_TEXT.
        switch (type) {
        case MSGTYPE_NUMERIC:
        case MSGTYPE_TEXT:
            break;

        default:
            throw new IllegalArgumentException("Invalid message type");
        }

        messageType = type;
    }

    /**
     * Get the message type.
     * 
     * @return the message type
     */

    public int getMessageType() {
        return messageType;
    }

    /**
     * Set the message body.
     * 
     * @param msg
     *            the message; or null to remove
     */

    public void setMessageBody(String msg) {
        // Not checked against the type. encode picks the body encoder from the type in force at
        // that time, so the setters can be called in either order.
        messageBody = msg;
    }

    /**
     * Get the message body.
     * 
     * @return the message ; or null
     */

    public String getMessageBody() {
        return messageBody;
    }
}
