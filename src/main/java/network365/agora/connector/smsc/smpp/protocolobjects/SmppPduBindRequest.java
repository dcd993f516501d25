/*
 * Shared body for the three bind requests, which each supply only their command id and paired
 * response type. The constructor derives the interface version byte from
 * connectionContext.protocolVersion before any field is set. The full constructor then runs each
 * setter, so length limits apply to caller values as well as decoded ones. encodeParameters and
 * decodeParameters walk the same seven fields in the same order: four C strings and three single
 * bytes.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public abstract class SmppPduBindRequest extends SmppPduRequest {

    private String systemId;
    private String password;
    private String systemType;
    private byte smppVersion;
    private byte addressTon;
    private byte addressNpi;
    private String addressRange;

    /**
     * Maps protocolVersion 2 to the character '3' (byte 0x33) and 3 to '4' (byte 0x34). Any other
     * version fails here, so no instance is ever created for it. For example, a protocolVersion of
     * 10 yields the message "Unsupported protocol version (a)" with code 4.
     */
    protected SmppPduBindRequest(ConnectionContext connectionContext, int commandId) throws SmppProtocolException {
        super(connectionContext, commandId);

        switch (connectionContext.protocolVersion) {
            case 2:
                setSmppVersion((byte) '3');
                break;
            case 3:
                setSmppVersion((byte) '4');
                break;
            default:
                final String errorMessage = new StringBuffer(128).append("Unsupported protocol version (").append(Integer.toHexString(connectionContext.protocolVersion)).append(")").toString();
                throw new SmppProtocolException(errorMessage, 4);
        }
    }

    protected SmppPduBindRequest(ConnectionContext connectionContext, int commandId, String systemId, String password, String systemType, String addressRange, byte addressRangeTon, byte addressRangeNpi)
            throws SmppProtocolException {
        // Chaining to the short constructor settles smppVersion and the version check first. A
        // failing setter then aborts construction, and the setter order decides which invalid
        // argument is reported first.
        this(connectionContext, commandId);
        setSystemId(systemId);
        setPassword(password);
        setSystemType(systemType);
        setAddressRange(addressRange);
        setAddressRangeTon(addressRangeTon);
        setAddressRangeNpi(addressRangeNpi);
    }

    /**
     * The getters substitute "" for unset strings, so a request whose fields were never set still
     * encodes as empty C strings.
     */
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        data.appendCString(getSystemId());
        data.appendCString(getPassword());
        data.appendCString(getSystemType());
        data.appendByte(getSmppVersion());
        data.appendByte(getAddressRangeTon());
        data.appendByte(getAddressRangeNpi());
        data.appendCString(getAddressRange());
        return data;
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        setSystemId(data.extractCString());
        setPassword(data.extractCString());
        setSystemType(data.extractCString());
        // The decoded interface version overwrites the one the constructor derived from the
        // connection context, and nothing checks it against that value.
        setSmppVersion(data.extractByte());
        setAddressRangeTon(data.extractByte());
        setAddressRangeNpi(data.extractByte());
        setAddressRange(data.extractCString());
    }

    protected abstract SmppPduResponse makeResponsePdu();

    public final void setSystemId(String systemId) throws SmppProtocolException {
        // The bounds 1 and 16 are passed to validateCStringLength. A rejected value raises code 15
        // and keeps the old value.
        if (!validateCStringLength(systemId, 1, 16)) {
            throw new SmppProtocolException("Invalid System Id field length.", this, 15);
        }
        this.systemId = systemId;
    }

    public final String getSystemId() {
        if (this.systemId == null) {
            this.systemId = "";
        }
        return this.systemId;
    }

    public final void setPassword(String password) throws SmppProtocolException {
        if (!validateCStringLength(password, 1, 9)) {
            throw new SmppProtocolException("Invalid Password field length.", this, 14);
        }
        this.password = password;
    }

    public final String getPassword() {
        if (this.password == null) {
            this.password = "";
        }
        return this.password;
    }

    public final void setSystemType(String systemType) throws SmppProtocolException {
        if (!validateCStringLength(systemType, 1, 13)) {
            throw new SmppProtocolException("Invalid System Type field length.", this, 83);
        }
        this.systemType = systemType;
    }

    public final String getSystemType() {
        if (this.systemType == null) {
            this.systemType = "";
        }
        return this.systemType;
    }

    /**
     * Unlike the string setters, the byte setters do no checking and accept any value.
     */
    public final void setSmppVersion(byte smppVersion) throws SmppProtocolException {
        this.smppVersion = smppVersion;
    }

    public final byte getSmppVersion() {
        return this.smppVersion;
    }

    public final void setAddressRangeTon(byte addressTon) throws SmppProtocolException {
        this.addressTon = addressTon;
    }

    public final byte getAddressRangeTon() {
        return this.addressTon;
    }

    public final void setAddressRangeNpi(byte addressNpi) throws SmppProtocolException {
        this.addressNpi = addressNpi;
    }

    public final byte getAddressRangeNpi() {
        return this.addressNpi;
    }

    public final void setAddressRange(String addressRange) throws SmppProtocolException {
        if (!validateCStringLength(addressRange, 1, 41)) {
            throw new SmppProtocolException("Invalid Address pattern field length.", this, 255);
        }
        this.addressRange = addressRange;
    }

    public final String getAddressRange() {
        if (this.addressRange == null) {
            this.addressRange = "";
        }
        return this.addressRange;
    }
}
