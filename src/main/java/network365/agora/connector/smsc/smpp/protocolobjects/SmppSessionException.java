/*
 * Signals session failures such as a wrong state, a full queue, a failed write or a timeout, with
 * a message only.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.SMPPException;

//
//  SMPP session failure exception.
//
public class SmppSessionException extends SMPPException
{
    public SmppSessionException(String msg)
    {
        super(msg);
    }
}
