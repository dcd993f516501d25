package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Base for response PDUs; their command ids carry the high bit, for example 0x80000015.
 */
public abstract class SmppPduResponse extends SmppPdu
{

    protected SmppPduResponse( ConnectionContext connectionContext, int commandId )
    {
        super( connectionContext, commandId );
    }
}
