/*
 * Holds the shared body of a bind request PDU and converts it to and from an SmppByteBuffer;
 * subclasses supply the command id through the constructor. encodeParameters writes the reserved
 * field, system id, password, system type, interface type, address TON, address NPI, address range
 * and facilities mask in that order, and decodeParameters reads them back in the same order. Each
 * field lives in a wire-type object that the setters and getters read and write directly. A
 * failure in any locally handled field is rethrown as an SmppProtocolException naming the field
 * and carrying a numeric code.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;
import network365.agora.connector.smsc.smpp.SmppV4InitiatorConfig;

public abstract class SmppV4PduBindRequest extends SmppV4Pdu {
    protected SmppV4VariableLengthCString systemId = new SmppV4VariableLengthCString(16);
    protected SmppV4VariableLengthCString password = new SmppV4VariableLengthCString(9);
    protected SmppV4VariableLengthCString systemType = new SmppV4VariableLengthCString(13);
    protected SmppV4Integer1Byte interfaceType = new SmppV4Integer1Byte();
    protected SmppV4Integer1Byte addressTon = new SmppV4Integer1Byte(255);
    protected SmppV4Integer1Byte addressNpi = new SmppV4Integer1Byte(255);
    protected SmppV4VariableLengthCString addressRange = new SmppV4VariableLengthCString(41);

    /**
     * Unlike the fields above, this one can also be replaced from configuration through
     * setInteropParameters, and it is written last by the base-class helper encodeFacilitiesMask.
     */
    protected SmppV4BitMask facilitiesMask = new SmppV4BitMask();

    protected SmppV4PduBindRequest(ConnectionContext context, int commandId) {
        super(context, commandId);
    }

    @Override
    protected SmppByteBuffer encodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // Fields are written back to back with no tags, so this sequence is the wire layout and
        // decodeParameters must read in exactly the same order.
        encodeReservedField(buff);
        encodeSystemId(systemId, buff);
        // The wire-type encoders throw SMPPEncodingException, which is wrapped here so callers see
        // one exception type with the field name and a per-field code; for example a password that
        // fails to encode stops encoding at this point with code 13, and no later field is
        // written.
        try {
            password.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Password field. ", this, 13);
        }

        try {
            systemType.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid System Type field. ", this,
                    83);
        }

        try {
            interfaceType.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Interface Type field. ", this,
                    255);
        }

        try {
            addressTon.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Address Ton. ", this,
                    255);
        }

        try {
            addressNpi.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Address Npi. ", this,
                    255);
        }

        try {
            addressRange.encode(buff);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException("Invalid Address Range. ", this,
                    34);
        }

        // System id and facilities mask go through base-class helpers rather than a local try
        // block.
        encodeFacilitiesMask(facilitiesMask, buff);

        return buff;
    }

    @Override
    protected void decodeParameters(SmppByteBuffer buff) throws SmppProtocolException {
        // Reading must follow encodeParameters field for field; a field skipped or reordered here
        // shifts every later field in the buffer.
        decodeReservedField(buff);
        decodeSystemId(systemId, buff);
        // Decoding failures are converted the same way as in encodeParameters, with the same
        // message and code for each field.
        try {
            password.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Password field. ", this, 13);
        }

        try {
            systemType.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid System Type field. ", this,
                    83);
        }

        try {
            interfaceType.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Interface Type field. ", this,
                    255);
        }

        try {
            addressTon.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Address Ton. ", this,
                    255);
        }

        try {
            addressNpi.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Address Npi. ", this,
                    255);
        }

        try {
            addressRange.decode(buff);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException("Invalid Address Range. ", this,
                    34);
        }

        decodeFacilitiesMask(facilitiesMask, buff);
    }

    public final void setSystemId(String value) {
        systemId.setValue(value);
    }

    /**
     * Returns an empty string instead of null when no system id has been set or decoded; the
     * password, system type and address range getters do the same.
     */
    public final String getSystemId() {
        if (systemId.getValue() == null) return "";
        return systemId.getValue();
    }

    public final void setPassword(String value) {
        password.setValue(value);
    }

    public final String getPassword() {
        if (password.getValue() == null) return "";
        return password.getValue();
    }

    public final void setSystemType(String value) {
        systemType.setValue(value);
    }

    public final String getSystemType() {
        if (systemType.getValue() == null) return "";
        return systemType.getValue();
    }

    public final void setInterfaceType(int value) {
        interfaceType.setValue(value);
    }

    public final int getIntefaceType() {
        return interfaceType.getValue();
    }

    public final void setAddressTon(int value) {
        addressTon.setValue(value);
    }

    public final int getAddressTon() {
        return addressTon.getValue();
    }

    public final void setAddressNpi(int value) {
        addressNpi.setValue(value);
    }

    public final int getAddressNpi() {
        return addressNpi.getValue();
    }

    public final void setAddressRange(String value) {
        addressRange.setValue(value);
    }

    public final String getAddressRange() {
        if (addressRange.getValue() == null) return "";
        return addressRange.getValue();
    }

    public final void setFacilitiesMask(int value) {
        facilitiesMask.setValue(value);
    }

    public final int getFacilitiesMask() {
        return facilitiesMask.getValue();
    }

    /**
     * Copies the configured facilities mask only when additional parameters are enabled; otherwise
     * the mask keeps its current value, such as one set through setFacilitiesMask. config must not
     * be null, since its flag is read first.
     */
    public void setInteropParameters(SmppV4InitiatorConfig config) {
        if (!config.getAdditionalParametersEnabled()) return;

        facilitiesMask.setValue(config.getBindParameterFacilitiesMask());
    }
}
