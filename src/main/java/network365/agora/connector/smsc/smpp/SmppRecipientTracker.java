package network365.agora.connector.smsc.smpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;

/**
 * Tracks the recipients of an outbound message that is submitted to an SMSC over SMPP.
 * Only recipients whose routing identifier matches the message routing identifier are tracked.
 * The per recipient registered delivery and handover status settings are recorded, together with
 * the SMSC response for each recipient, so that handover, unroutable and rejected delivery status
 * messages can be generated afterwards.
 */
public abstract class SmppRecipientTracker
{
   protected ConnectionContext context;
   protected Message message;
   protected String fromMsisdn;
   protected SmppRecipientSummary[] recipients;
   protected HashMap recipientMap;
   protected ArrayList unroutableRecipients;
   
   
   /**
    * A placeholder class for recipient data needed during message submission and response processing.
    */
   public class SmppRecipientSummary
   {
      private String address;
      private byte ton;
      private byte npi;
      private byte registeredDelivery;
      private boolean handoverStatusRequested;
      private PropertySet propAddress;
      private int smppDeliveryStatus;
      private String smppMessageId;
      private boolean responseReceived;
      
      /**
       * ton and npi start at 0. registeredDelivery, the handover flag and the response fields keep
       * Java defaults until they are set.
       */
      public SmppRecipientSummary(String address)
      {
         this.address = address;
         this.ton = 0;
         this.npi = 0;
      }
      
      public String getAddress()
      {
         return address;
      }
      
      public void setAddress(String address)
      {
         this.address = address;
      }
      
      public byte getTon()
      {
         return ton;
      }
      
      public void setTon(byte ton)
      {
         this.ton = ton;
      }
      
      public byte getNpi()
      {
         return npi;
      }
      
      public void setNpi(byte npi)
      {
         this.npi = npi;
      }
      
      public byte getRegisteredDelivery()
      {
         return registeredDelivery;
      }
      
      public void setRegisteredDelivery(byte registeredDelivery)
      {
         this.registeredDelivery = registeredDelivery;
      }
      
      public boolean isHandoverStatusRequested()
      {
         return handoverStatusRequested;
      }
      
      public void setHandoverStatusRequested(boolean handoverStatusRequested)
      {
         this.handoverStatusRequested = handoverStatusRequested;
      }
      
      public PropertySet getPropAddress()
      {
         return propAddress;
      }
      
      public void setPropAddress(PropertySet propAddress)
      {
         this.propAddress = propAddress;
      }
      
      public int getSmppDeliveryStatus()
      {
         return smppDeliveryStatus;
      }
      
      public void setSmppDeliveryStatus(int smppDeliveryStatus)
      {
         this.smppDeliveryStatus = smppDeliveryStatus;
         // This setter is the only thing that sets responseReceived, so it must be called only for
         // a real SMSC response. setSmppMessageId does not set it.
         responseReceived = true;
      }
      
      public String getSmppMessageId()
      {
         return smppMessageId;
      }
      
      public void setSmppMessageId(String smppMessageId)
      {
         this.smppMessageId = smppMessageId;
      }
      
      public boolean isResponseReceived()
      {
         return responseReceived;
      }
   }
   
   /**
    * Base class constructor that initialises internal state.
    * @param cxt Connection context used to access the execution environment.
    */
   public SmppRecipientTracker(ConnectionContext cxt)
   {
      this.context = cxt;
      
      // Starting with an empty array, not null, lets the status builders loop over it before any
      // message is processed.
      this.recipients = new SmppRecipientSummary[0];
      this.recipientMap = new HashMap();
      this.unroutableRecipients = new ArrayList();
   }
   
   /**
    * Returns an array of delivery status messages generated while processing the current message.
    * @return Array containing handover message and/or unroutable message and/or rejected message
    */
   public Message[] getDeliveryStatusMessages()
   {
      // The array always has three entries in this fixed order, and any of them may be null.
      // Building it writes status properties into the recipient property sets taken from the
      // message.
      return new Message[]{ createHandoverMessage(), createUnroutableNdr(), createRejectedNdr() };
   }

   /**
    * When receiving a request to send a message to an SMSC, this method acts as the main query
    * method to collect the list of recipients.
    * @throws SMPPEncodingException If the message has no routing identifier or no recipient list
    */
   protected void getRecipientSummary()
   throws SMPPEncodingException
   {
      // Both checks run before the try block, so a missing routing identifier or recipient list
      // always surfaces as SMPPEncodingException.
      if (!message.containsProperty(Prop.ROUTING_IDENTIFIER))
      {
         String s = "No routing identifier in message.";
         throw new SMPPEncodingException(s);
      }

      if (!message.containsProperty(Prop.TO))
      {
         String s = "No recipient list in message.";
         throw new SMPPEncodingException(s);
      }
            
      try
      {
         // The message-level option falls back to 0 and becomes the default for every recipient
         // that has no option of its own.
         byte registeredDeliveryDefault = extractRegisteredDeliveryOption(message, (byte)0);
         boolean handoverReqDefault = false;
         
         if (message.containsProperty(Prop.HANDOVER_STATUS_REQUESTED))
         {
            handoverReqDefault = message.getBoolean(Prop.HANDOVER_STATUS_REQUESTED);
         }
         
         int routingId = message.getInt(Prop.ROUTING_IDENTIFIER);
         
         PropertySet[] to = message.getPropertySetArrayReadOnly(Prop.TO);
         // Presized for the case where every recipient matches and no address repeats.
         ArrayList summaries = new ArrayList(to.length); 
         
         // Only the unroutable list is cleared here. recipientMap is cleared only by reset(), so
         // reset() must run before each new message or its addresses count as duplicates.
         unroutableRecipients.clear();
         for (int i = 0; i < to.length; i++)
         {
            PropertySet recip = to[i];
            
            // Recipients with no routing identifier, or a different one, are skipped entirely and
            // appear in none of the status messages built here.
            if (recip.containsProperty(Prop.ROUTING_IDENTIFIER) && 
                recip.getInt(Prop.ROUTING_IDENTIFIER) == routingId)
            {
               // mark the recipient invalid if a valid address (subclass) isn't present
               SmppRecipientSummary summary = extractRecipient(recip);
               if (summary == null)
               {
                  recip.setString(Prop.DELIVERY_STATUS_MESSAGE, "Invalid recipient address.");
                  unroutableRecipients.add(recip);
               }
               else
               {                  
                  // cache the originating recipient property set so that the
                  // DeliveryCorrelationId can be added to the property set 
                  // after a response has been received from the SMSC
                  summary.setPropAddress(recip); 
                  
                  // override the default registered delivery if the recipient has
                  // their own settings
                  byte registeredDelivery = extractRegisteredDeliveryOption(recip, registeredDeliveryDefault);
                  summary.setRegisteredDelivery(registeredDelivery);
                  
                  // do the same for handover status requested
                  boolean handoverReq = handoverReqDefault;
                  if (recip.containsProperty(Prop.HANDOVER_STATUS_REQUESTED))
                  {
                     handoverReq = recip.getBoolean(Prop.HANDOVER_STATUS_REQUESTED);
                  }
                  summary.setHandoverStatusRequested(handoverReq);
                  
                  // if more than one recipient with the same address appears in the recipient
                  // list then ignore it.
                  if (!recipientMap.containsKey(summary.getAddress()))
                  {
                     recipientMap.put(summary.getAddress(), summary);
                     summaries.add(summary);
                  }
               }
            }
         }
         
         // The current array is passed for its runtime type. After reset() it is empty, so toArray
         // allocates a new array of exactly summaries.size().
         recipients = (SmppRecipientSummary[])summaries.toArray(recipients);
      }
      catch (PropertyNotFoundException ex)
      {
         // properties are checked for presence before they are read.
      }
   }
   
   /**
    * Extracts address information from a recipient property set into a recipient summary instance.
    * If the address information is invalid then the method returns null and the caller 
    * generates a delivery status failure.
    * @param recipient Recipient property set
    * @return recipient summary
    */
   protected abstract SmppRecipientSummary extractRecipient(PropertySet recipient);

   /**
    * Extracts the registered delivery option from the message or recipient property set.
    * @param host Either message or recipient
    * @param defaultValue Default value to use if the registered delivery option isn't present
    * @return Registered delivery bitmap encoded as a byte
    */
   protected abstract byte extractRegisteredDeliveryOption(PropertySet host, byte defaultValue);
   
   /**
    * Clears the current state so that a new message can be examined.
    */
   protected void reset()
   {
      this.message = null;
      this.fromMsisdn = null;
      this.recipients = new SmppRecipientSummary[0];
      this.recipientMap.clear();
      this.unroutableRecipients.clear();
   }
   
   /**
    * Called in the event that the message could not be transcoded.
    * All recipients with a matching routing identifier are marked as unroutable and the
    * failure is logged.
    */
   protected void onTranscodeFailure()
   {
      // The error is logged on every path, including when no recipients matched and no count is
      // appended.
      StringBuffer b = new StringBuffer(128);
      
      b.append("Failed to transcode outbound message. ");
      
      try
      {
         if (message.containsProperty(Prop.ROUTING_IDENTIFIER))
         {
            int routingId = message.getInt(Prop.ROUTING_IDENTIFIER);
                        
            if (message.containsProperty(Prop.TO))
            {
               PropertySet[] to = message.getPropertySetArrayReadOnly(Prop.TO);
               // Matching recipients are marked unroutable without going through extractRecipient,
               // so even valid addresses get an NDR.
               for (int i = 0; i < to.length; i++)
               {
                  if (to[i].containsProperty(Prop.ROUTING_IDENTIFIER) && 
                      to[i].getInt(Prop.ROUTING_IDENTIFIER) == routingId)
                  {
                     to[i].setString(Prop.DELIVERY_STATUS_MESSAGE, "Failed to encode message to SMPP.");
                     // The list is appended to, not cleared first. The count logged below includes
                     // any entries already in it.
                     unroutableRecipients.add(to[i]);
                  }
               }
            }
            
            if (unroutableRecipients.size() > 0)
            {
               b.append("NDR sent to "); b.append(unroutableRecipients.size()); b.append(" recipients.");
            }
         }
         else
         {
            // without a routing id the recipients cannot be identified.
            b.append("No routing identifier in message. Message discarded.");
         }
      }
      catch (PropertyNotFoundException ex)
      {
         // no recipients - no action required.
      }
               
      context.error(b.toString());
   }
   
   /**
    * Called by the connector thread when a response has been received for an individual
    * recipient. The response could be the delivery success report or an SMSC reject.
    */
   protected void updateRecipient(String address, int status, String msgId)
   {
      // Unknown addresses are ignored. These include unroutable recipients and dropped duplicates.
      SmppRecipientSummary summary = (SmppRecipientSummary)recipientMap.get(address);
      
      if (summary != null)
      {
         // The first response for an address wins. setSmppDeliveryStatus sets responseReceived, so
         // later responses for the same address are discarded.
         if (!summary.isResponseReceived())
         {
            // only update if a response hasn't already been received.
            summary.setSmppDeliveryStatus(status);
            summary.setSmppMessageId(msgId);
         }
      }
   }
   
   /**
    * Create a handover delivery status message.
    * The handover message contains all the recipients which requested handover status and
    * whose SMPP delivery status is OK.
    * 
    * @return handover message, or null if no recipients require handover
    */
   private Message createHandoverMessage()
   {
      ArrayList handoverList = new ArrayList();
      
      for (int i = 0; i < recipients.length; i++)
      {
         // smppDeliveryStatus starts at 0, so responseReceived is tested to skip recipients that
         // have had no response yet.
         if (recipients[i].isHandoverStatusRequested() && recipients[i].isResponseReceived()
             && recipients[i].getSmppDeliveryStatus() == 0)
         {
            PropertySet recipient = recipients[i].getPropAddress();
            recipient.setInt(Prop.DELIVERY_STATUS, 3);
            // This must run after updateRecipient has stored the SMPP message id, because that id
            // goes into the first correlation id.
            recipient.setStringArray(Prop.DELIVERY_CORRELATION_ID, makeCorrelationIDs(recipients[i]));
            handoverList.add(recipient);
         }
      }
      
      if (handoverList.size() == 0)
      {
         return null;
      }
      
      return createDeliveryStatusMessage(handoverList);
   }
   
   /**
    * Create a message reporting on recipients which had invalid addressing information.
    * 
    * @return Unroutable NDR message, or null if no such recipients.
    */
   private Message createUnroutableNdr()
   {
      int cUnroutable = unroutableRecipients.size();
      if (cUnroutable == 0)
      {
         return null;
      }
      
      for (int i = 0; i < cUnroutable; i++)
      {
         PropertySet recipient = (PropertySet)unroutableRecipients.get(i);
         recipient.setInt(Prop.DELIVERY_STATUS, 2);
      }
      
      Message ndr = createDeliveryStatusMessage(unroutableRecipients);
      return ndr;
   }
   
   /**
    * Creates a message that reports any rejected recipients.
    * @return Report summarising rejected recipients. null if no rejects.  
    */
   private Message createRejectedNdr()
   {
      ArrayList rejectedList = new ArrayList();
      
      for (int i = 0; i < recipients.length; i++)
      {
         SmppRecipientSummary r = recipients[i];
         
         // responseReceived is tested first because an unanswered recipient still reads status 0.
         if (r.isResponseReceived() && r.getSmppDeliveryStatus() != 0)
         {
            PropertySet recipient = r.getPropAddress();
            recipient.setInt(Prop.DELIVERY_STATUS, 6);
            // The raw SMPP status from the SMSC response is passed on as the reason code.
            recipient.setInt(Prop.DELIVERY_STATUS_REASON_CODE, r.getSmppDeliveryStatus());
            recipient.setString(Prop.DELIVERY_STATUS_MESSAGE, "Recipient rejected by SMSC.");
            rejectedList.add(recipient);
         }
      }
      
      if (rejectedList.size() == 0)
      {
         return null;
      }
      
      return createDeliveryStatusMessage(rejectedList);
   }
   
   /**
    * Creates a delivery status message reporting on the status of the delivery of
    * a set of recipients.
    * @param recipientList A list of the property sets for each recipient that is in the same
    *        status state.
    * @return Delivery status message or null if <code>recipientList</code> is empty.
    */
   private Message createDeliveryStatusMessage(List recipientList)
   {
      if (recipientList.size() == 0)
      {
         return null;
      }
      
      // Only references are copied, so the status properties set by the callers travel in the
      // report.
      PropertySet[] dsRecipients = (PropertySet[])recipientList
         .toArray(new PropertySet[recipientList.size()]);
      
      Message ndr = null;
      
      try
      {
         if (message.containsProperty(Prop.FROM))
         {         
            ndr = MessageFactory.createMessage();            
            // The report goes back to the originator of the original message.
            ndr.setPropertySetArray(Prop.TO, message.getPropertySetArrayReadOnly(Prop.FROM));
            ndr.setString(Prop.CONTENT_TYPE, "message/delivery-status");
            
            if (message.containsProperty(Prop.MESSAGE_ID))
            {
               // The original message id links the report back to that message.
               ndr.setStringArray(Prop.CORRELATION_ID, new String[]{ message.getString(Prop.MESSAGE_ID) });
            }
            
            // Add delivery status recipients
            ndr.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, dsRecipients);
         }
         else
         {
            // Without a FROM property there is no one to send the report to, so null is returned
            // and the recipients get no report.
            context.error("Delivery status message aborted. No originator in original message.");
         }
      }
      catch (PropertyNotFoundException ex)
      {
         // this can never happen as we tested for the property previously
      }
      
      return ndr;
   }
   
   /**
    * Generates the delivery correlation ids for a recipient: an id built from the originator
    * msisdn, the recipient address and the SMPP message id, followed by any correlation ids
    * of the original message.
    * @param recipient The recipient summary to correlate.
    * @return String array containing delivery correlation ids. 
    */
   private String[] makeCorrelationIDs(SmppRecipientTracker.SmppRecipientSummary recipient)
   {
      String[] correlationIDs;
      
      if (message.containsProperty(Prop.CORRELATION_ID))
      {
         // This stays empty if the read fails, so the result then holds only the SMSC id.
         String[] tmp = new String[0];
         
         try
         {
            tmp = message.getStringArray(Prop.CORRELATION_ID);
         }
         catch (PropertyNotFoundException ex)
         {
            // this can never happen as we tested for the property previously
         }
         
         correlationIDs = new String[tmp.length + 1];
         // Existing ids shift up by one to leave slot 0 free. For example, {"a","b"} becomes
         // {smscId,"a","b"}.
         System.arraycopy(tmp, 0, correlationIDs, 1, tmp.length);
      }
      else
      {
         correlationIDs = new String[1];
      }
            
      // first element in the list is always the correlation id from the SMSC
      correlationIDs[0] = SMPPMessageTranscoder.makeCorrelationID(fromMsisdn, recipient.getAddress(), 
         recipient.getSmppMessageId());
      
      return correlationIDs;
   }
}
