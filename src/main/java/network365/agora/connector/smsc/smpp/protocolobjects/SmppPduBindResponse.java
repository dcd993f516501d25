/*
 * Shared body for the bind responses: a system id plus an optional sc_interface_version TLV,
 * exchanged only when the response status is 0. Both directions read getStatus() first, so the
 * status must already be in place before either method runs. An error response therefore has an
 * empty body.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public abstract class SmppPduBindResponse extends SmppPduResponse {

    private String systemId;
    private byte scInterfaceVersion;
    /**
     * Only setScInterfaceVersion sets this flag, so a version of 0 that was decoded or set by a
     * caller is still encoded.
     */
    private boolean isPresentScInterfaceVersion;

    protected SmppPduBindResponse(ConnectionContext connectionContext, int commandId) {
        super(connectionContext, commandId);
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        if (getStatus() == 0) {
            data.appendCString(getSystemId());
            if (isPresentScInterfaceVersion) {
                data.appendByteTlv((short) 0x0210, scInterfaceVersion);
            }
        }
        return data;
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        if (getStatus() == 0) {
            setSystemId(data.extractCString());
            // The remaining bytes are read as TLVs until the buffer is empty. Tag 0x0210 goes
            // through the checked setter, and any other tag is kept through
            // addExtraOptionalParameter.
            while (data.length() > 0) {
                short tag = data.extractShort();
                switch (tag) {
                    case 0x0210:
                        setScInterfaceVersion(data.extractByteTlv());
                        break;
                    default:
                        addExtraOptionalParameter(tag, data.extractBytesTlv());
                        break;
                }
            }
        }
    }

    public final void setSystemId(String systemId) throws SmppProtocolException {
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

    public final void setScInterfaceVersion(byte scInterfaceVersion) throws SmppProtocolException {
        // If the version check throws, neither the value nor the presence flag changes.
        verifyProtocolVersion(3, "sc_interface_version");
        this.scInterfaceVersion = scInterfaceVersion;
        this.isPresentScInterfaceVersion = true;
    }

    public final byte getScInterfaceVersion() {
        return this.scInterfaceVersion;
    }

    public final boolean isPresentScInterfaceVersion() {
        return this.isPresentScInterfaceVersion;
    }
}
