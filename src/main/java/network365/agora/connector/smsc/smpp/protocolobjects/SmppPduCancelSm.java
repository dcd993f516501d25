/*
 * Models an SMPP cancel_sm PDU (command id 0x00000008): service type, message id, and source and
 * destination address triples, with no optional parameters. encodeParameters writes these eight
 * fields through the getters, and decodeParameters reads them back through the setters in the same
 * order. Length rules therefore apply to both built and received PDUs. The message id limit
 * depends on connectionContext.protocolVersion, read on each call to setMessageId, and the PDU is
 * paired with SmppPduCancelSmResp.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduCancelSm extends SmppPduRequest {

    private String serviceType;
    private String messageId;
    private byte sourceAddrTon;
    private byte sourceAddrNpi;
    private String sourceAddr;
    private byte destAddrTon;
    private byte destAddrNpi;
    private String destinationAddr;

    public SmppPduCancelSm(ConnectionContext connectionContext) {
        super(connectionContext, 0x00000008);
    }

    /**
     * Unset strings come back from the getters as "", so encoding never passes null to
     * appendCString.
     */
    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        data.appendCString(getServiceType());
        data.appendCString(getMessageId());
        data.appendByte(getSourceAddrTon());
        data.appendByte(getSourceAddrNpi());
        data.appendCString(getSourceAddr());
        data.appendByte(getDestAddrTon());
        data.appendByte(getDestAddrNpi());
        data.appendCString(getDestinationAddr());
        return data;
    }

    /**
     * Unlike alert_notification, no TLV loop follows here, so this method leaves any bytes after
     * the destination address unread in the buffer.
     */
    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        setServiceType(data.extractCString());
        setMessageId(data.extractCString());
        setSourceAddrTon(data.extractByte());
        setSourceAddrNpi(data.extractByte());
        setSourceAddr(data.extractCString());
        setDestAddrTon(data.extractByte());
        setDestAddrNpi(data.extractByte());
        setDestinationAddr(data.extractCString());
    }

    protected SmppPduResponse makeResponsePdu() {
        return new SmppPduCancelSmResp(connectionContext);
    }

    public final void setServiceType(String serviceType) throws SmppProtocolException {
        // The bounds 1 and 6 are passed to validateCStringLength. A rejected value raises code 21
        // and leaves the old value in place.
        if (!validateCStringLength(serviceType, 1, 6)) {
            throw new SmppProtocolException("Invalid Service Type parameter length.", this, 21);
        }
        this.serviceType = serviceType;
    }

    public final String getServiceType() {
        if (this.serviceType == null) {
            this.serviceType = "";
        }
        return this.serviceType;
    }

    public final void setMessageId(String messageId) throws SmppProtocolException {
        // The allowed length depends on the connection: version 2 checks against bounds 1 and 9,
        // and version 3 against 1 and 65. Any other version throws code 4 whatever the value,
        // which also makes decodeParameters fail on that connection.
        switch (connectionContext.protocolVersion) {
            case 2:
                if (!validateCStringLength(messageId, 1, 9)) {
                    throw new SmppProtocolException("Invalid Message Id field length.", this, 1);
                }
                break;
            case 3:
                if (!validateCStringLength(messageId, 1, 65)) {
                    throw new SmppProtocolException("Invalid Message Id field length.", this, 1);
                }
                break;
            default:
                throw new SmppProtocolException("Invalid protocol verision, can not verify message_id value.", this, 4);

        }
        this.messageId = messageId;
    }

    public final String getMessageId() {
        // As with the other strings, null becomes "" on first read and stays stored.
        if (this.messageId == null) {
            this.messageId = "";
        }
        return this.messageId;
    }

    /**
     * The TON and NPI setters store any byte without checks, even though they declare
     * SmppProtocolException.
     */
    public final void setSourceAddrTon(byte sourceAddrTon) throws SmppProtocolException {
        this.sourceAddrTon = sourceAddrTon;
    }

    public final byte getSourceAddrTon() {
        return this.sourceAddrTon;
    }

    public final void setSourceAddrNpi(byte sourceAddrNpi) throws SmppProtocolException {
        this.sourceAddrNpi = sourceAddrNpi;
    }

    public final byte getSourceAddrNpi() {
        return this.sourceAddrNpi;
    }

    public final void setSourceAddr(String sourceAddr) throws SmppProtocolException {
        // Both addresses here use the bounds 1 and 21, tighter than the 65 used for
        // alert_notification addresses. Source failures carry code 10, and destination failures
        // code 11.
        if (!validateCStringLength(sourceAddr, 1, 21)) {
            throw new SmppProtocolException("Invalid Source Address parameter length.", this, 10);
        }
        this.sourceAddr = sourceAddr;
    }

    public final String getSourceAddr() {
        if (this.sourceAddr == null) {
            this.sourceAddr = "";
        }
        return this.sourceAddr;
    }

    public final void setDestAddrTon(byte destAddrTon) throws SmppProtocolException {
        this.destAddrTon = destAddrTon;
    }

    public final byte getDestAddrTon() {
        return this.destAddrTon;
    }

    public final void setDestAddrNpi(byte destAddrNpi) throws SmppProtocolException {
        this.destAddrNpi = destAddrNpi;
    }

    public final byte getDestAddrNpi() {
        return this.destAddrNpi;
    }

    public final void setDestinationAddr(String destinationAddr) throws SmppProtocolException {
        if (!validateCStringLength(destinationAddr, 1, 21)) {
            throw new SmppProtocolException("Invalid Destination Address parameter length.", this, 11);
        }
        this.destinationAddr = destinationAddr;
    }

    public final String getDestinationAddr() {
        if (this.destinationAddr == null) {
            this.destinationAddr = "";
        }
        return this.destinationAddr;
    }
}
