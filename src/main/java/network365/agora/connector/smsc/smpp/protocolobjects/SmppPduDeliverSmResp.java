package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;

/**
 * SMPP DELIVER_SM_RESP PDU
 */
public class SmppPduDeliverSmResp extends SmppPduResponse 
{
   /**
    * @param cc Connection context
    */
   public SmppPduDeliverSmResp(ConnectionContext cc)
   {
      // DELIVER_SM command id with the response bit set
      super(cc, 0x80000005);
   }

   /**
    * Supplied for this class (optional parameters must 
    * not be used with deliver_sm_resp)
    */
   @Override
   protected SmppByteBuffer encodeParameters(SmppByteBuffer data)
   {
      // message_id is not used in DELIVER_SM_RESP, so send an empty C-string
      data.appendCString("");
      // One NULL octet is the whole body; no optional parameters are written.
      return data;
   }

   /**
    * Supplied for this class (optional parameters must 
    * not be used with deliver_sm_resp)
    */
   @Override
   protected void decodeParameters(SmppByteBuffer data)
      throws SmppProtocolException
   {
      String messageId = data.extractCString();
      // Any non-empty message_id is rejected, so a peer that fills this field makes the whole
      // response fail to decode.
      if (messageId.length() != 0)
      {
         throw new SmppProtocolException(
            "Invalid Message Id field length. Should not be used in DELIVER_SM_RESP PDU.",
               this, 12);
      }
   }
}
