/*
 * Converts between the connector's property-based messages and SMPP v4 PDUs, building submit_sm
 * PDUs from outgoing messages and turning incoming deliver_sm and delivery-receipt PDUs back into
 * messages. Each PDU field has its own encode or decode method, and the message-level methods call
 * them in a fixed order. Shared state is the pair of charset/DCS maps filled by
 * createMappingTables plus settings read once from the initiator config, which all text encoding
 * and decoding depend on. Methods that read optional properties treat an absent property as "leave
 * the PDU field alone", while missing required content raises SMPPEncodingException or
 * SMPPDecodingException.
 */
package network365.agora.connector.smsc.smpp;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppByteBuffer;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduDeliveryReceipt;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4PduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppV4SmeAddress;
import network365.agora.utils.AliasedCharsets;
import network365.agora.utils.NarrowToWideConverter;

public class SmppV4MessageTranscoder extends SMPPMessageTranscoder
{
    /**
     * Kept so that encodeSmppV4SubmitSmNoRecipients can copy the interop parameters from the same
     * config into every submit_sm it builds.
     */
    private SmppV4InitiatorConfig smppV4InitiatorConfig;

    /**
     * Read once at construction; encodeTextContent treats an empty value as "no secondary charset
     * configured" and throws when one is needed.
     */
    private String secondaryCharacterSet;
    /**
     * When true, text is passed through NarrowToWideConverter.convertAscii2Wide before it is
     * encoded with the secondary charset.
     */
    private boolean convertAcsiiToWide;

    public SmppV4MessageTranscoder(SmppV4InitiatorConfig smppConnectorConfig, ConnectionContext connectionContext)
    {
        super(smppConnectorConfig, connectionContext);

        smppV4InitiatorConfig = smppConnectorConfig;

        secondaryCharacterSet = smppConnectorConfig.getSmscSecondaryCharset();
        convertAcsiiToWide = smppConnectorConfig.getConvertAsciiToWideEnabled();
    }

    /**
     * Rebuilds both lookup tables from scratch, so repeated calls do not accumulate entries. The
     * reverse map is keyed by AliasedCharsets.lookup of each name, and encodeTextContent looks
     * names up the same way, so any new entry must go through lookup on both sides or the DCS will
     * not be found.
     */
    protected void createMappingTables()
    {
        dcsToIanaCharsetMap.clear();
        dcsToIanaCharsetMap.put(new Integer(0x01), "ASCII");
        dcsToIanaCharsetMap.put(new Integer(0x03), "ExtendedASCII");
        dcsToIanaCharsetMap.put(new Integer(0x04), "SHIFT_JIS");
        dcsToIanaCharsetMap.put(new Integer(0x05), "JIS0208");
        dcsToIanaCharsetMap.put(new Integer(0x08), "UTF-16BE");
        dcsToIanaCharsetMap.put(new Integer(0x0b), "");

        ianaCharsetToDcsMap.clear();
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup("ASCII"), new Integer(0x01));
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup("ExtendedASCII"), new Integer(0x03));
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup("SHIFT_JIS"), new Integer(0x04));
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup("JIS0208"), new Integer(0x05));
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup("UTF-16BE"), new Integer(0x08));
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(""), new Integer(0x0b));

        // Runs after the built-in pairs are in place, so configured mappings are added on top of
        // these defaults.
        mergeCustomMappings();
    }

    //
    // encode methods
    //
    public void encodeMessageClass(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        try
        {
            if (props.containsProperty(Prop.REPLACE_EXISTING))
            {
                if (props.getBoolean(Prop.REPLACE_EXISTING))
                {
                    // Replace any existing message with the same destination and source address.
                    submitSm.setMessageClass(0x8000);
                }
                else
                {
                    submitSm.setMessageClass(0x0000);
                }
            }
        }
        catch (PropertyNotFoundException e)
        {
            // ignore.
        }
    }

    //
    // decode methods
    //
    public void decodeMessageClass(PropertySet props, int msgClass)
    {
        if (msgClass <= 0x0fff)
        {
            props.setBoolean(Prop.REPLACE_EXISTING, false);
        }
        else
        {
            props.setBoolean(Prop.REPLACE_EXISTING, true);
        }
    }

    /**
     * The first FROM entry that SmppV4SmeAddress.extract can turn into an address supplies
     * address, TON and NPI, and later entries are ignored. A FROM list with no usable entry
     * throws, while an absent FROM sets no source address.
     */
    public void encodeOriginatorAddress(PropertySet props, SmppV4PduSubmitSm submitSm) throws SMPPEncodingException
    {
        try
        {
            if (props.containsProperty(Prop.FROM))
            {
                PropertySet[] from = props.getPropertySetArrayReadOnly(Prop.FROM);
                for (int i = 0; i < from.length; i++)
                {
                    SmppV4SmeAddress addr = SmppV4SmeAddress.extract(from[i]);
                    if (addr != null)
                    {
                        submitSm.setSourceAddr(addr.getAddress());
                        submitSm.setSourceAddrTon(addr.getTon());
                        submitSm.setSourceAddrNpi(addr.getNpi());
                        return;
                    }
                }
                throw new SMPPEncodingException("No suitable address in FROM list.");
            }
        }
        catch (PropertyNotFoundException ignored)
        {
        }
    }

    /**
     * The reference value comes from encodeReceiptedMessageId, so the same property that carries a
     * receipted message id fills this field.
     */
    public void encodeMessageReference(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        // Change the property name to Prop.MESSAGE_ID?
        submitSm.setMessageReference(encodeReceiptedMessageId(props));
    }

    /**
     * A null reference adds nothing to the message.
     */
    public void decodeMessageReference(PropertySet props, String msgRef)
    {
        if (msgRef != null)
        {
            // Change the property name to Prop.MESSAGE_ID?
            decodeReceiptedMessageId(props, msgRef);
        }
    }

    public void encodeTelematicInternetworking(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        // TODO - set callback number in this method as a promotional TLV.
    }

    public void decodeTelematicInternetworking(PropertySet props, int teleInt)
    {
        // Not implemented yet.
    }

    /**
     * Priorities other than 0, 5 and 9 leave the PDU's priority level at whatever it already
     * holds.
     */
    public void encodePriorityLevel(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        try
        {
            if (props.containsProperty(Prop.PRIORITY))
            {
                // Only priorities 0, 5 and 9 are mapped; others are left unset.
                switch (props.getInt(Prop.PRIORITY))
                {
                    case 0:
                        submitSm.setPriorityLevel(0);
                        break;

                    case 5:
                        submitSm.setPriorityLevel(1);
                        break;

                    case 9:
                        submitSm.setPriorityLevel(3);
                        break;
                }
            }
        }
        catch (PropertyNotFoundException ignored)
        {
        }
    }

    /**
     * Levels 2 and 3 both decode to 9, so 9 round-trips through level 3 and back to 9, and any
     * level outside 0 to 3 leaves PRIORITY unset.
     */
    public void decodePriorityLevel(PropertySet message, int priorityLevel)
    {
        // see mapping in encodePriorityLevel().
        switch (priorityLevel)
        {
            case 0:
                message.setInt(Prop.PRIORITY, 0);
                break;

            case 1:
                message.setInt(Prop.PRIORITY, 5);
                break;

            case 2:
                message.setInt(Prop.PRIORITY, 9);
                break;

            case 3:
                message.setInt(Prop.PRIORITY, 9);
                break;
        }
    }

    /**
     * Only copies the date when DELIVERY_DATE is present; without it no scheduled time is set.
     */
    public void encodeScheduledDeliveryTime(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        try
        {
            if (props.containsProperty(Prop.DELIVERY_DATE))
            {
                submitSm.setScheduleDeliveryTime(props.getDate(Prop.DELIVERY_DATE));
            }
        }
        catch (PropertyNotFoundException ignored)
        {
        }
    }

    //
    // decode methods
    //
    public void decodeSubmitTimeStamp(PropertySet message, Date submitTimeStamp)
    {
        // A null timestamp leaves MESSAGE_SENT_TIMESTAMP unset.
        if (submitTimeStamp != null)
        {
            message.setDate(Prop.MESSAGE_SENT_TIMESTAMP, submitTimeStamp);
        }
    }

    /**
     * A null done date leaves DELIVERY_STATUS_TIMESTAMP unset.
     */
    public void decodeDeliveredTimeStamp(PropertySet message, Date deliveredTimeStamp)
    {
        if (deliveredTimeStamp != null)
        {
            message.setDate(Prop.DELIVERY_STATUS_TIMESTAMP, deliveredTimeStamp);
        }
    }

    /**
     * Picks the smallest unit (0 minutes, 1 hours, 2 days, 3 weeks, 4 months, 5 years) in which
     * the lifetime fits in 255. Each step divides with integer truncation. For example, an expiry
     * 3 days after the base is 4320 minutes, which becomes 72 hours with unit 1.
     */
    public void encodeValidityPeriod(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        try
        {
            if (!props.containsProperty(Prop.EXPIRY_DATE))
            {
                return;
            }

            Date expiryDate = props.getDate(Prop.EXPIRY_DATE);
            // Lifetime is measured from now unless a scheduled delivery date is set, in which case
            // it counts from that date.
            Date baseDate = new Date();

            if (props.containsProperty(Prop.DELIVERY_DATE))
            {
                baseDate = props.getDate(Prop.DELIVERY_DATE);
            }

            // Milliseconds are reduced to whole minutes, truncating toward zero; 90 seconds
            // becomes 1 minute.
            int lifetime = (int)((expiryDate.getTime() - baseDate.getTime()) / (60 * 1000));

            if (lifetime <= 255)
            {
                // raw minutes
                submitSm.setValidityPeriod(0, lifetime);
                return;
            }

            lifetime /= 60;
            if (lifetime <= 255)
            {
                // raw hours
                submitSm.setValidityPeriod(1, lifetime);
                return;
            }

            lifetime /= 24;
            if (lifetime <= 255)
            {
                // raw days
                submitSm.setValidityPeriod(2, lifetime);
                return;
            }
            
            // Example: 400 days is 57 weeks after truncation, which fits and is sent with unit 3.
            lifetime /= 7;
            if (lifetime <= 255)
            {
                // raw weeks
                submitSm.setValidityPeriod(3, lifetime);
                return;
            }
            
            // Weeks are turned into months by dividing by 4, not by the calendar length. For
            // example, 2000 days is 285 weeks, giving 71 months with unit 4.
            lifetime /= 4;
            if (lifetime > 255)
            {
                // Lifetimes of more than 255 months are expressed in years, and anything still
                // above 255 years is clamped to 255.
                lifetime /= 12;
                if (lifetime > 255)
                {
                    lifetime = 255;
                }
                // raw years
                submitSm.setValidityPeriod(5, lifetime);
                return;
            }
            
            // raw months
            submitSm.setValidityPeriod(4, lifetime);
        }
        catch (PropertyNotFoundException ignored)
        {
        }
    }

    /**
     * Returns defaultValue when the property is absent or unreadable, 0 when it is false and 1
     * when it is true.
     */
    public byte extractRegisteredDeliveryMode(PropertySet props, byte defaultValue)
    {
        try
        {
            if (!props.containsProperty(Prop.DELIVERY_STATUS_REQUESTED))
            {
                // No requirement to alter the existing state.
                return defaultValue;
            }
    
            if (props.getBoolean(Prop.DELIVERY_STATUS_REQUESTED) == false)
            {
                return 0;
            }

            return 1;
        }
        catch (PropertyNotFoundException ignored)
        {
            // can't work it out so leave it at whatever its set to.
            return defaultValue;
        }
    }

    public void encodeRegisteredDeliveryMode(PropertySet props, SmppV4PduSubmitSm submitSm)
    {
        // Passing 0 as the default means a message without DELIVERY_STATUS_REQUESTED is sent with
        // mode 0.
        submitSm.setRegisteredDeliveryMode(extractRegisteredDeliveryMode(props, (byte)0));
    }

    /**
     * Appends the encoded text to the buffer and returns the DCS matching the charset that was
     * used. An empty configured default charset selects GSM 7-bit with DCS 0. Otherwise any
     * character at or above 0x00ff, or a default charset the JVM cannot encode with, switches to
     * the secondary charset. Needing the secondary charset when none is configured throws.
     */
    public byte encodeTextContent(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException
    {
        // If no text content then set the content to ""
        String content = "";
        try
        {
            if (props.containsProperty(Prop.TEXT_CONTENT))
            {
                content = props.getString(Prop.TEXT_CONTENT);
            }
        }
        catch (PropertyNotFoundException e)
        {
        }

        // We need to decide which character set to use for this text message.
        // If the text can be encoded by the INITIATORS default character set then use it.
        // If the text contains any characters that cannot be represented with the
        // default character set then use the secondary character set.
        byte[] encodedContent = new byte[0];
        byte dcs = 0;
        // Even a message containing wide characters goes through the GSM encoder on this path,
        // because the scan for characters that need the secondary charset only runs when a named
        // default charset is set.
        boolean useGsm7bit = smscDefaultCharset.equals("");
        boolean useSecondaryCharset = false;

        if (useGsm7bit == false)
        {
            char ch[] = content.toCharArray();
            for (int i = 0; i < ch.length; i++)
            {
                if (ch[i] >= 0x00ff)
                {
                    useSecondaryCharset = true;
                    break;
                }
            }
        }

        if (useSecondaryCharset == false)
        {
            try
            {
                if (useGsm7bit)
                {
                    log.trace(new StringBuffer(128).append("Attempting text encode with GSM 7bit.").toString());
                    encodedContent = gsmCharsetEncDec.toBytes(content, false);
                    dcs = 0x00; // Set as GSM 7 bit coding
                }
                else
                {
                    log.trace(new StringBuffer(128).append("Attempting text encode with ").append(smscDefaultCharset).append('.').toString());
                    encodedContent = content.getBytes(smscDefaultCharset);
                    // The DCS is taken from the reverse map using the same alias normalisation
                    // that createMappingTables used for its keys.
                    dcs = ((Integer)ianaCharsetToDcsMap.get(AliasedCharsets.lookup(smscDefaultCharset))).byteValue();
                }
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                // This fallback happens when the JVM rejects the default charset name.
                useSecondaryCharset = true;
            }
        }

        if (useSecondaryCharset && (secondaryCharacterSet.equals("") == false))
        {
            try
            {
                log.trace(new StringBuffer(128).append("Attempting text encode with ").append(secondaryCharacterSet).append('.').toString());
                if (convertAcsiiToWide)
                {
                    log.trace("Converting any ASCII single byte characters.");
                    // The conversion is applied before encoding, so the returned DCS still
                    // describes the secondary charset.
                    content = NarrowToWideConverter.convertAscii2Wide(content);
                }
                encodedContent = content.getBytes(secondaryCharacterSet);
                dcs = ((Integer)ianaCharsetToDcsMap.get(AliasedCharsets.lookup(secondaryCharacterSet))).byteValue();
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                // The message records which default and secondary charsets were tried and the
                // negotiated protocol version, in hex.
                String s = new StringBuffer(128).append("Failed to encode text content for SMPP PDU. ")
                                                .append("Default character set: ").append(useGsm7bit ? "GSM 7-bit" : smscDefaultCharset).append(". ")
                                                .append("Secondary character set: ").append(secondaryCharacterSet).append(". ")
                                                .append("Protocol version: ").append(Integer.toHexString(connectionContext.protocolVersion)).toString();
                throw new SMPPEncodingException(s, e);
            }
        }
        else if (useSecondaryCharset)
        {
            throw new SMPPEncodingException("Failed to encode text content for SMPP PDU. No secondary character set configured.");
        }
        buffer.appendBytes(encodedContent);
        return dcs;
    }

    /**
     * Binary content is always reported with DCS 0x02, the value decodeMessageBody reads back as
     * GSM 8-bit binary.
     */
    public byte encodeBinaryContent(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException
    {
        try
        {
            if (props.containsProperty(Prop.BINARY_CONTENT))
            {
                buffer.appendBytes(props.getBytes(Prop.BINARY_CONTENT));
                return 0x02;
            }
        }
        catch (PropertyNotFoundException ignored)
        {
        }

        throw new SMPPEncodingException("No binary content in props.");
    }

    /**
     * The UDH is written into the buffer before the body, so the short message holds the header
     * bytes followed by the content. The content encoder chosen by CONTENT_TYPE also supplies the
     * data coding.
     */
    public void encodeMessageBody(PropertySet props, SmppV4PduSubmitSm submitSm) throws SMPPEncodingException
    {
        SmppByteBuffer buffer = new SmppByteBuffer();
        encodeUdh(props, buffer);

        byte dataCoding = 0;
        try
        {
            // With no CONTENT_TYPE, only the UDH is sent and the data coding stays 0.
            if (props.containsProperty(Prop.CONTENT_TYPE))
            {
                String contentType = props.getString(Prop.CONTENT_TYPE);
                if (contentType.equalsIgnoreCase("text/plain"))
                {
                    dataCoding = encodeTextContent(props, buffer);
                }
                else if (contentType.equalsIgnoreCase("application/x-network365-agora-gsm-binary"))
                {
                    dataCoding = encodeBinaryContent(props, buffer);
                }
                else if (contentType.equalsIgnoreCase("multipart/alternative"))
                {
                    // Multipart alternative content is handled by encodeMultipartAlternative,
                    // which also returns the data coding to use.
                    dataCoding = encodeMultipartAlternative(props, buffer);
                }
                else
                {
                    String s = new StringBuffer().append("Cannot encode message with content type: ").append(contentType).toString();
                    throw new SMPPEncodingException(s);
                }
            }
        }
        catch (PropertyNotFoundException ignored)
        {
        }

        submitSm.setDataCoding(dataCoding);
        submitSm.setShortMessage(buffer.getBytes());
    }

    //
    // decode methods
    //
    public void decodeMessageBody(PropertySet message, byte[] shortMessage, int dcs) throws SMPPDecodingException
    {
        if (shortMessage == null)
        {
            log.trace(new StringBuffer(32).append("Attempting decode null message").toString());
            return;
        }

        boolean contentIsText = true;
        boolean useGsm7bit = false;
        String charset = null;

        // Known DCS values decode with the mapped charset, for example 0x08 gives UTF-16BE. A DCS
        // that is unmapped or mapped to an empty name falls into the switch below, where 0 means
        // GSM 7-bit, 2 means binary and any other value throws. For example, 0x0b is mapped to an
        // empty name and is not 0 or 2, so it throws.
        charset = (String)dcsToIanaCharsetMap.get(new Integer(dcs));
        if (charset == null || charset.length() == 0)
        {
            switch (dcs)
            {
                case 0: // GSM 03.38.
                    useGsm7bit = true;
                    break;

                case 2: // assume GSM 8 bit binary.
                    contentIsText = false;
                    break;

                default:
                {
                    String s = new StringBuffer(64).append("Invalid DCS value in SMPP v4.0 PDU:").append(dcs).append('.').toString();
                    throw new SMPPDecodingException(s);
                }
            }
        }

        if (contentIsText)
        {
            String textContent = null;
            try
            {
                if (useGsm7bit)
                {
                    log.trace("Attempting decode using GSM 7-bit.");
                    textContent = gsmCharsetEncDec.toString(shortMessage, false);
                }
                else
                {
                    log.trace(new StringBuffer(128).append("Attempting decode using ").append(charset).append('.').toString());
                    textContent = new String(shortMessage, charset);
                }
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                String s = new StringBuffer(64).append("Failed to decode SMPP message with DCS ").append(dcs).append('.').toString();
                throw new SMPPDecodingException(s);
            }

            try
            {
                // Only change the content type if its not already been set to 'message/delivery-status'.
                // We should really not have a mixture of delivery-status content and text/plain. If we do
                // then we will lose the deliver-status. We should do this in another way.
                if ((message.containsProperty(Prop.CONTENT_TYPE)) && (message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")))
                {
                    if (textContent != null)
                    {
                        message.setString(Prop.DELIVERY_STATUS_MESSAGE, textContent);
                    }
                }
                else
                {
                    message.setString(Prop.CONTENT_TYPE, "text/plain");
                    if (textContent != null)
                    {
                        message.setString(Prop.TEXT_CONTENT, textContent);
                    }
                }
            }
            catch (PropertyNotFoundException ignored)
            {
            }
        }
        else
        {
            log.trace("Decoding message body as GSM 8-bit binary.");
            // The raw short-message bytes are stored as they are, including any UDH they carry.
            message.setBytes(Prop.BINARY_CONTENT, shortMessage);
            message.setString(Prop.CONTENT_TYPE, "application/x-network365-agora-gsm-binary");
        }

    }

    public void decodeNetworkErrorCode(PropertySet message, int networkErrorCode)
    {
        // Zero and negative codes leave DELIVERY_STATUS_REASON_CODE unset.
        if (networkErrorCode  > 0)
        {
            // Store this from the delivery report just in case there is an error.
            message.setInt(Prop.DELIVERY_STATUS_REASON_CODE, networkErrorCode);
        }
    }

    //
    // message methods.
    //
    public final SmppV4PduSubmitSm encodeSmppV4SubmitSmNoRecipients(Message msg) throws SMPPEncodingException
    {
        SmppV4PduSubmitSm submitSm = new SmppV4PduSubmitSm(connectionContext);

        encodeMessageClass(msg, submitSm);
        encodeOriginatorAddress(msg, submitSm);

        // messaging mode 0 = default
        submitSm.setMessagingMode(0);

        encodePriorityLevel(msg, submitSm);
        encodeScheduledDeliveryTime(msg, submitSm);
        encodeValidityPeriod(msg, submitSm);
        encodeRegisteredDeliveryMode(msg, submitSm);
        encodeMessageBody(msg, submitSm);

        // set interop parameters from the initiator config.
        submitSm.setInteropParameters(smppV4InitiatorConfig);

        return submitSm;
    }

    public final Message decodeSubmitSm(SmppV4PduSubmitSm submitSm) throws SMPPDecodingException
    {
        throw new RuntimeException("decodeSubmitSm() - NYI!");
    }

    public final SmppV4PduDeliverSm encodeDeliverSm(Message msg) throws SMPPEncodingException
    {
        throw new RuntimeException("encodeDeliverSm() - NYI!");
    }

    /**
     * Creates a new message and fills it from the PDU field by field, with addresses first and the
     * body last. A DCS that decodeMessageBody cannot handle makes the whole decode fail with
     * SMPPDecodingException.
     */
    public final Message decodeDeliverSm(SmppV4PduDeliverSm deliverSm) throws SMPPDecodingException
    {
        Message message = MessageFactory.createMessage();
        decodeSourceAddress(message, deliverSm.getSourceAddr(), deliverSm.getSourceAddrTon(), deliverSm.getSourceAddrNpi());
        decodeDestinationAddress(message, deliverSm.getDestinationAddr(), deliverSm.getDestAddrTon(), deliverSm.getDestAddrNpi());

        decodeMessageReference(message, deliverSm.getMessageReference());
        decodeMessageClass(message, deliverSm.getMessageClass());
        decodeTelematicInternetworking(message, deliverSm.getTelematicInternetworking());
        decodePriorityLevel(message, deliverSm.getPriorityLevel());
        decodeSubmitTimeStamp(message, deliverSm.getSubmitTimeStamp());

        // Need to add support for sar and esm class. (all udh's).

        int dataCoding = deliverSm.getDataCoding();
        byte shortMessage[] = deliverSm.getShortMessage();
        decodeMessageBody(message, shortMessage, dataCoding);

        // TO ADD!
        // user_response_code
        // source_port
        // destination_port
        // location_desired
        // rpi
        // sar add!

        return message;
    }

    public final SmppV4PduDeliveryReceipt encodeDeliveryReceipt(Message msg) throws SMPPEncodingException
    {
        throw new RuntimeException("encodeDeliveryReceipt() - NYI!");
    }

    public final Message decodeDeliveryReceipt(SmppV4PduDeliveryReceipt deliveryReceipt) throws SMPPDecodingException
    {
        Message message = MessageFactory.createMessage();
        // This must be set before decodeMessageBody runs so that any text in the receipt is stored
        // as DELIVERY_STATUS_MESSAGE and the content type is kept.
        message.setString(Prop.CONTENT_TYPE, "message/delivery-status");

        decodeSourceAddress(message, deliveryReceipt.getSourceAddr(), deliveryReceipt.getSourceAddrTon(), deliveryReceipt.getSourceAddrNpi());
        decodeDestinationAddress(message, deliveryReceipt.getDestinationAddr(), deliveryReceipt.getDestAddrTon(), deliveryReceipt.getDestAddrNpi());

        decodeMessageReference(message,deliveryReceipt.getMsgReference());
        decodeSubmitTimeStamp(message, deliveryReceipt.getSubmitDate());
        decodeDeliveredTimeStamp(message, deliveryReceipt.getDoneDate());
        // Message state is decoded before the network error code, so a positive error code is
        // added alongside whatever status that step records.
        decodeMessageState(message, deliveryReceipt.getMessageState());
        decodeNetworkErrorCode(message, deliveryReceipt.getNetworkErrorCode());

        int dataCoding = deliveryReceipt.getDataCoding();
        byte shortMessage[] = deliveryReceipt.getShortMessage();
        decodeMessageBody(message, shortMessage, dataCoding);

        return message;
    }
}
