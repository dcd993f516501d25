/*
 * Body of a bind response PDU: the reserved field, then system id and facilities mask, encoded and
 * decoded in that order, with subclasses supplying the command id.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public abstract class SmppV4PduBindResponse extends SmppV4Pdu {
    private SmppV4VariableLengthCString systemId = new SmppV4VariableLengthCString(16);

    private SmppV4BitMask facilitiesMask = new SmppV4BitMask();

    protected SmppV4PduBindResponse(ConnectionContext context, int commandId) {
        super(context, commandId);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // Both fields are always written, whatever the status.
        encodeReservedField(buff);
        encodeSystemId(systemId, buff);
        encodeFacilitiesMask(facilitiesMask, buff);
        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        decodeReservedField(buff);

        // A failed response of only 20 bytes carries no system_id or facilities_mask.
        if (getStatus() != 0 && getLength() == 20) return;

        // Reached for a successful response or a failed one longer than 20 bytes; for example
        // status 0 reads both fields at any length.
        decodeSystemId(systemId, buff);
        decodeFacilitiesMask(facilitiesMask, buff);
    }

    public final void setSystemId(String value) {
        systemId.setValue(value);
    }

    /**
     * Returns an empty string in place of null, as the bind request getters do.
     */
    public final String getSystemId() {
        if (systemId.getValue() == null) return "";
        return systemId.getValue();
    }

    public final void setFacilitiesMask(int value) {
        facilitiesMask.setValue(value);
    }

    public final int getFacilitiesMask() {
        return facilitiesMask.getValue();
    }
}
