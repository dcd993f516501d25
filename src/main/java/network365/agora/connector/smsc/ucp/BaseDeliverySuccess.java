package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP base Delivery Success response, which should
 * be extended in to more specific response objects.
 */
public abstract class BaseDeliverySuccess extends UcpResponse {
    /**
     * One slot per possible receipt, sized by the constructor. Slots stay null until set, and
     * receiptCount, not the slot contents, says how many are valid.
     */
    protected String[] receiptAddress;

    protected String[] receiptTime;

    protected static final int FIELD_ACK = 0;

    protected static final int FIELD_SYSTEM_MESSAGE = 1;

    /**
     * decode rejects any field array whose length differs from this count.
     */
    protected static final int FIELDCOUNT = 2;

    // Helper to/from byte[] methods

    public byte[][] encode(ProtocolInformation pi) throws EncodeException {
        // Create return array
        byte[][] fields = new byte[FIELDCOUNT][];

        // Copy ackType ('A')
        fields[FIELD_ACK] = ByteField.encode((byte) 65);

        // System message field is left empty

        // Return
        return fields;
    }

    /**
     * Requires exactly two fields, and the first must be a single 'A' byte. The system message is
     * parsed and then discarded, so decoding never changes the receipt slots or the count.
     */
    public void decode(byte[][] fields, ProtocolInformation pi)
            throws DecodeException {
        byte b;

        // Check we have a field for each entry
        if (fields.length != FIELDCOUNT)
            throw new DecodeException("Incorrect number of fields");

        // Check ACK ('A')
        b = ByteField.decode(fields[FIELD_ACK]);
        // 65 is ASCII 'A'.
        if (b != 65)
            throw new DecodeException("ACK not found");

        // Parse the comma separated system message; its content is not kept
        ListField.decode((byte) ',', fields[FIELD_SYSTEM_MESSAGE]);
    }

    // String helper
    protected String toString(String name) {
        // Only the name and an empty brace pair are printed, e.g. "CallInputSuccess {\n}". Receipt
        // slots do not appear.
        StringBuffer sb = new StringBuffer();

        sb.append(name);
        sb.append(" {");
        sb.append('\n');
        sb.append('}');

        return sb.toString();
    }

    /**
     * maxReceipts fixes both array lengths for the life of the object. Zero gives empty arrays, so
     * every index is rejected.
     */
    protected BaseDeliverySuccess(int op, int maxReceipts) {
        super(op);

        this.maxReceipts = maxReceipts;

        receiptAddress = new String[maxReceipts];
        receiptTime = new String[maxReceipts];
    }

    /**
     * Get the number of receipt address/time conents
     * 
     * @return the number of valid receipt address/time conents
     */

    public int getReceiptCount() {
        return receiptCount;
    }

    /**
     * Set the valid receipt address/time count
     * 
     * @param count
     *            the number of valid receipt address/time conents
     * @exception IllegalArgumentException
     *                if the specified count is outside its defined range
     */

    public void setReceiptCount(int count) {
        // Both 0 and maxReceipts are accepted. The slots up to count are not checked to be filled.
        if (count < 0 || count > maxReceipts)
            throw new IllegalArgumentException("Count outside range");
        receiptCount = count;
    }

    /**
     * Get the specified receipt address
     * 
     * @param idx
     *            the parameter index (0..maxReceipts-1)
     * @return the address or null if undefined
     * @exception IllegalArgumentException
     *                if the specified index is outside its defined range
     */

    public String getReceiptAddress(int idx) {
        // Checked against maxReceipts, not receiptCount, so slots beyond the valid count can still
        // be read.
        if (idx < 0 || idx >= maxReceipts)
            throw new IllegalArgumentException("Index outside range");
        return receiptAddress[idx];
    }

    /**
     * Set the specified receipt address
     * 
     * @param idx
     *            the parameter index (0..maxReceipts-1)
     * @param addr
     *            the address
     * @exception IllegalArgumentException
     *                if the specified index is outside its defined range
     * @exception IllegalArgumentException
     *                if the specified address is null or more than 16 chars
     */

    public void setReceiptAddress(int idx, String addr) {
        if (idx < 0 || idx >= maxReceipts)
            throw new IllegalArgumentException("Index outside range");

        if (addr == null)
            throw new IllegalArgumentException("Address missing");

        // Up to 16 characters is accepted; 17 is rejected, the same limit CallInputRequest uses.
        if (addr.length() > 16)
            throw new IllegalArgumentException("Address too long");

        receiptAddress[idx] = addr;
    }

    /**
     * Get the specified receipt time ( CCYYMMDDHHMM )
     * 
     * @param idx
     *            the parameter index (0..maxReceipts-1)
     * @return the time or null if undefined
     * @exception IllegalArgumentException
     *                if the specified index is outside its defined range
     */

    public String getReceiptTime(int idx) {
        if (idx < 0 || idx >= maxReceipts)
            throw new IllegalArgumentException("Index outside range");
        return receiptTime[idx];
    }

    /**
     * Set the specified receipt time ( CCYYMMDDHHMM )
     * 
     * @param idx
     *            the parameter index (0..maxReceipts-1)
     * @param time
     *            the time or null to clear value
     * @exception IllegalArgumentException
     *                if the specified index is outside its defined range
     * @exception IllegalArgumentException
     *                if the specified time is not null or 12 chars
     */

    public void setReceiptTime(int idx, String time) {
        if (idx < 0 || idx >= maxReceipts)
            throw new IllegalArgumentException("Index outside range");

        // Null clears the slot. Otherwise exactly 12 characters, to match CCYYMMDDHHMM; the
        // characters are not checked to be digits.
        if (time != null && time.length() != 12)
            throw new IllegalArgumentException("Incorrect time length");

        receiptTime[idx] = time;
    }

    protected int maxReceipts;

    /**
     * Starts at 0, so getReceiptCount is 0 until setReceiptCount is called.
     */
    protected int receiptCount;
}
