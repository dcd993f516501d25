/*
 * Builds and parses the submit_sm_resp PDU, whose body holds only the message id as a C-string.
 * Decoding reads the id only for a zero status, and both decoding and callers store it through
 * setMessageId, which checks its length against limits picked by the connection's protocol
 * version.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

public class SmppPduSubmitSmResp extends SmppPduResponse {
    private String messageId;
    
    public SmppPduSubmitSmResp(ConnectionContext connectionContext) {
        // command id of submit_sm_resp (0x80000004)
        super(connectionContext, -2147483644);
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer data) {
        data.appendCString(getMessageId());        
        return data;
    }

    protected void decodeParameters(SmppByteBuffer data) throws SmppProtocolException {
        // the message id is only present when the status is OK
        if (getStatus() == 0) {
            setMessageId(data.extractCString());
        }
    }
    
    public final void setMessageId(String messageId) throws SmppProtocolException {
        // Version 2 passes bounds 1 and 9 to the length check and version 3 passes 1 and 65; any
        // other version rejects the id outright, so decoding a zero-status response there throws.
        switch (connectionContext.protocolVersion) {
            case 2:
                if (!validateCStringLength(messageId, 1, 9)) {
                    throw new SmppProtocolException("Invalid Message Id field length.", this, 12);
                }
                break;
            case 3:
                if (!validateCStringLength(messageId, 1, 65)) {
                    throw new SmppProtocolException("Invalid Message Id field length.", this, 12);
                }
                break;
            default:
                throw new SmppProtocolException("Invalid protocol verision, can not verify message_id value.", this, 4);
        }
        this.messageId = messageId;
    }

    /**
     * Null becomes an empty string here, so encoding a response with no id set writes an empty
     * C-string.
     */
    public final String getMessageId() {
        if (messageId == null) {
            messageId = "";
        }
        return messageId;
    }    
}
