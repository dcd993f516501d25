package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP 'Error' response, which should be extended in
 * to more specific responses.
 */
public abstract class BaseError extends UcpResponse {
    /**
     * Encoded as a fixed two-place field.
     */
    protected int errorCode;

    protected String systemMessage;

    protected static final int FIELD_NAK = 0;

    protected static final int FIELD_ERROR_CODE = 1;

    protected static final int FIELD_SYSTEM_MESSAGE = 2;

    protected static final int FIELDCOUNT = 3;

    // Helper to/from byte[] methods

    public byte[][] encode(ProtocolInformation pi) throws EncodeException {
        // Create return array
        byte[][] fields = new byte[FIELDCOUNT][];

        // Copy ackType ('N')
        fields[FIELD_NAK] = ByteField.encode((byte) 78);

        // Copy errorCode
        fields[FIELD_ERROR_CODE] = FixedDecimalIntField.encode(errorCode, 2);

        // Copy systemMessage
        if (systemMessage != null)
            fields[FIELD_SYSTEM_MESSAGE] = PrintableStringField
                    .encode(systemMessage);

        // Return
        return fields;
    }

    /**
     * The NAK and the error code are required and are checked in that order; a missing one throws
     * with code 2. The system message is optional.
     */
    public void decode(byte[][] fields, ProtocolInformation pi)
            throws DecodeException {
        byte b;
        byte[] field;

        // Check we have a field for each entry
        if (fields.length != FIELDCOUNT)
            throw new DecodeException("Incorrect number of fields");

        // Check NAK ('N')
        field = fields[FIELD_NAK];
        if (field != null) {
            b = ByteField.decode(field);
            // 78 is ASCII 'N'.
            if (b != 78)
                throw new DecodeException(2, "Expected NAK");

            // Copy errorCode
            field = fields[FIELD_ERROR_CODE];
            if (field != null) {
                errorCode = FixedDecimalIntField.decode(2, field);

                // Copy systemMessage
                field = fields[FIELD_SYSTEM_MESSAGE];
                // An absent message resets the field to null, so a reused object keeps no earlier
                // text.
                if (field != null)
                    systemMessage = PrintableStringField.decode(field);
                else
                    systemMessage = null;
            } else
                throw new DecodeException(2, "Missing required Error Code");
        } else
            throw new DecodeException(2, "Missing required NAK");
    }

    // String helper
    protected String toString(String name) {
        // A null system message prints as "<NULL>".
        StringBuffer sb = new StringBuffer();

        sb.append(name);
        sb.append(" {");
        sb.append('\n');

        sb.append("   errorCode = ");
        sb.append(errorCode);
        sb.append('\n');

        sb.append("   systemMessage = ");
        if (systemMessage != null)
            sb.append(systemMessage);
        else
            sb.append("<NULL>");
        sb.append('\n');

        sb.append('}');

        return sb.toString();
    }

    /**
     * errorCode starts at 0 and systemMessage at null until set or decoded.
     */
    protected BaseError(int op) {
        super(op);
    }

    /**
     * Set the error code.
     * 
     * @param ec
     *            the error code
     */

    public void setErrorCode(int ec) {
        // No range check here; the two-place width is applied only at encode.
        this.errorCode = ec;
    }

    /**
     * Get the error code.
     * 
     * @return the error code.
     */

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Set the system message.
     * 
     * @param sm
     *            the system message
     */

    public void setSystemMessage(String sm) {
        this.systemMessage = sm;
    }

    /**
     * Get the system message
     * 
     * @return the system message
     */

    public String getSystemMessage() {
        return systemMessage;
    }
}
