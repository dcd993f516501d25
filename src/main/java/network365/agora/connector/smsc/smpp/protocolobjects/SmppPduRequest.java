package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * Base for request PDUs; each subclass names its response type through makeResponsePdu.
 */
public abstract class SmppPduRequest extends SmppPdu
{

    protected SmppPduRequest( ConnectionContext connectionContext, int commandId )
    {
        super( connectionContext, commandId );
    }


    /**
     * Returns an instance of the response object class which corresponds to this request PDU.<br>
     * This method will return null if a valid response class does not exist for this request class
     * otherwise an instance of this requests's corresponding response class.
     *
     * @return an instance of this requests's corresponding response class, otherwise null.
     */
    public final SmppPduResponse getResponseInstance() throws SmppProtocolException
    {
        // A new response is built on every call. Copying the sequence number is what pairs it with
        // this request. Requests without a response, such as outbind, yield null.
        SmppPduResponse response = makeResponsePdu();
        if (response != null)
            response.setSequenceNumber( this.getSequenceNumber() );
        return response;
    }


    /**
     * Returns the response PDU class corresponding to the request PDU.<br>
     * Creates an instance of the response PDU class and returns it. This PDU class must have
     * the commandId set.<br>
     * If a request does not have a response then this method must return null.
     *
     * @return the response PDU instance or null if no PDU response is defined for this request.
     */
    protected abstract SmppPduResponse makeResponsePdu();
}
