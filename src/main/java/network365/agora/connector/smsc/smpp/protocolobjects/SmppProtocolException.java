/*
 * Carries a command status with the error, and optionally the PDU being handled, so the code that
 * catches it can tell which status and PDU the failure concerns.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.SMPPException;

/**
 * Thrown when a PDU has an invalid parameter.
 */
public class SmppProtocolException extends SMPPException {
    private static final int DEFAULT_COMMAND_STATUS = 0xFF;
    private SmppPdu pdu;
    private int commandStatus;

    /**
     * Leaves the PDU null, so getPdu returns null for exceptions built this way.
     */
    public SmppProtocolException(String msg, int commandStatus) {
        super(msg);
        this.commandStatus = commandStatus;
    }
        
    /**
     * No message is given, so the superclass's no-argument constructor runs implicitly.
     */
    public SmppProtocolException(SmppPdu pdu, int commandStatus) {
        setPdu(pdu);
        setCommandStatus(commandStatus);
    }    
    
    public SmppProtocolException(String msg, SmppPdu pdu, int commandStatus) {
        super(msg);
        setPdu(pdu);
        setCommandStatus(commandStatus);
    }
    
    public SmppProtocolException(String msg, Throwable ex, SmppPdu pdu, int commandStatus) {
        super(msg, ex);
        setPdu(pdu);
        setCommandStatus(commandStatus);
    }

    public final void setPdu(SmppPdu pdu) {
        this.pdu = pdu;
    }

    public final SmppPdu getPdu() {
        return pdu;
    }
    
    public final void setCommandStatus(int commandStatus) {
        this.commandStatus = commandStatus;
    }
    
    public final int getCommandStatus() {
        return commandStatus;
    }
    
}
