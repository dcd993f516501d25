/*
 * Models an SMPP alert_notification PDU (command id 0x00000102) with source and ESME address
 * triples and an optional ms_availability_status TLV. encodeParameters writes the fixed fields
 * through the getters in wire order, and adds the TLV only when its presence flag is set.
 * decodeParameters reads the same fields back through the setters, so their version and length
 * checks also run on incoming data. Only setMsAvailabilityStatus raises the presence flag, and the
 * decoder calls it when it meets tag 0x0422.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduAlertNotification extends SmppPduRequest {

    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;
    private byte esmeAddrTon;
    private byte esmeAddrNpi;
    private String esmeAddr;
    private int msAvailabilityStatus;
    /**
     * Separates a status of 0 that was set from one never supplied. It stays false until
     * setMsAvailabilityStatus runs, and nothing here clears it.
     */
    private boolean isPresentMsAvailabilityStatus;

    public SmppPduAlertNotification(ConnectionContext connectionContext) {
        super(connectionContext, 0x00000102);
    }

    /**
     * The field order here must match decodeParameters exactly, because the peer reads the fields
     * by position. The getters turn unset addresses into "", so appendCString never receives null.
     */
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        data.appendByte(getSourceAddrTon());
        data.appendByte(getSourceAddrNpi());
        data.appendCString(getSourceAddr());
        data.appendByte(getEsmeAddrTon());
        data.appendByte(getEsmeAddrNpi());
        data.appendCString(getEsmeAddr());
        if (SmppPduAlertNotification.this.isPresentMsAvailabilityStatus) {
            data.appendUnsignedByteTlv((short) 0x0422, getMsAvailabilityStatus());
        }
        return data;
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        setSourceAddrTon(data.extractByte());
        setSourceAddrNpi(data.extractByte());
        setSourceAddr(data.extractCString());
        setEsmeAddrTon(data.extractByte());
        setEsmeAddrNpi(data.extractByte());
        setEsmeAddr(data.extractCString());
        // Everything left after the fixed fields is read as tag-length-value entries until the
        // buffer is empty. A tag other than 0x0422 is kept through addExtraOptionalParameter
        // rather than rejected, and a repeated 0x0422 overwrites the earlier value.
        while (data.length() > 0) {
            short tag = data.extractShort();
            switch (tag) {
                case 0x0422:
                    setMsAvailabilityStatus(data.extractUnsignedByteTlv());
                    break;
                default:
                    addExtraOptionalParameter(tag, data.extractBytesTlv());
                    break;
            }
        }
    }

    /**
     * No response type is paired with this PDU, so this returns null.
     */
    protected SmppPduResponse makeResponsePdu() {
        return null;
    }

    public final void setSourceAddrTon(byte sourceAddrTon) throws SmppProtocolException {
        // This check runs before the assignment, so if verifyProtocolVersion throws, the stored
        // value stays unchanged. Every setter in this class follows the same pattern.
        verifyProtocolVersion(3, "source_addr_ton");
        this.sourceAddrTon = sourceAddrTon;
    }

    public final byte getSourceAddrTon() {
        return this.sourceAddrTon;
    }

    public final void setSourceAddrNpi(byte sourceAddrNpi) throws SmppProtocolException {
        verifyProtocolVersion(3, "source_addr_npi");
        this.sourceAddrNpi = sourceAddrNpi;
    }

    public final byte getSourceAddrNpi() {
        return this.sourceAddrNpi;
    }

    public final void setSourceAddr(String sourceAddr) throws SmppProtocolException {
        verifyProtocolVersion(3, "source_addr");
        // A rejected length raises error code 10 and leaves the old address in place. During
        // decoding, this exception ends decodeParameters.
        if (!validateCStringLength(sourceAddr, 1, 65)) {
            throw new SmppProtocolException("Invalid Source Address parameter length.", this, 10);
        }
        this.sourceAddr = sourceAddr;
    }

    public final String getSourceAddr() {
        // Null is replaced with "" on first read, so a PDU built without an address still encodes
        // an empty C string.
        if (this.sourceAddr == null) {
            this.sourceAddr = "";
        }
        return this.sourceAddr;
    }

    public final void setEsmeAddrTon(byte esmeAddrTon) throws SmppProtocolException {
        verifyProtocolVersion(3, "esme_addr_ton");
        this.esmeAddrTon = esmeAddrTon;
    }

    public final byte getEsmeAddrTon() {
        return this.esmeAddrTon;
    }

    public final void setEsmeAddrNpi(byte esmeAddrNpi) throws SmppProtocolException {
        verifyProtocolVersion(3, "esm_addr_npi");
        this.esmeAddrNpi = esmeAddrNpi;
    }

    public final byte getEsmeAddrNpi() {
        return this.esmeAddrNpi;
    }

    public final void setEsmeAddr(String esmeAddr) throws SmppProtocolException {
        verifyProtocolVersion(3, "esme_addr");
        // A rejected length here raises error code 194, not the 10 used for the source address.
        if (!validateCStringLength(esmeAddr, 1, 65)) {
            throw new SmppProtocolException("Invalid Destination Address parameter length.", this, 194);
        }
        this.esmeAddr = esmeAddr;
    }

    public final String getEsmeAddr() {
        if (this.esmeAddr == null) {
            this.esmeAddr = "";
        }
        return this.esmeAddr;
    }

    public final void setMsAvailabilityStatus(int msAvailabilityStatus) throws SmppProtocolException {
        verifyProtocolVersion(3, "ms_availability_status");
        this.msAvailabilityStatus = msAvailabilityStatus;
        // Setting any value, including 0, marks the TLV as present, so encodeParameters emits it
        // from then on.
        this.isPresentMsAvailabilityStatus = true;
    }

    public final int getMsAvailabilityStatus() {
        return this.msAvailabilityStatus;
    }

    public final boolean isPresentMsAvailabilityStatus() {
        return this.isPresentMsAvailabilityStatus;
    }
}
