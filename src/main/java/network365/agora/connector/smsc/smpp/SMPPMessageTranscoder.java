package network365.agora.connector.smsc.smpp;

import java.io.UnsupportedEncodingException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.smpp.SMPPProp;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.extensions.sms.SMSProp;
import network365.agora.charset.gsm.GsmCharset;
import network365.agora.charset.gsm.LogicaTelepathCharset;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppByteBuffer;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppConnectorConfig;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppNotEnoughDataException;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPdu;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDataSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduDeliverSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduRequest;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitMulti;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppPduSubmitSm;
import network365.agora.connector.smsc.smpp.protocolobjects.SmppProtocolException;
import network365.agora.utils.AliasedCharsets;
import network365.agora.utils.ContextLogger;

/**
 * SMPP specific layer 6 encoding/decoding
 */
public class SMPPMessageTranscoder {

  /**
   * DCS 0 is mapped only when a preferred SMSC charset is configured.
   */
  private static final Integer SMSC_DEFAULT_CHARSET_DCS              = new Integer(0x00);
  
  private static final Integer IA5_ASCII_CHARSET_DCS                = new java.lang.Integer(1);
  private static final String IA5_ASCII_CHARSET_NAME               = "ASCII";
  
  private static final Integer LATIN_1_CHARSET_DCS                  = new java.lang.Integer(3);
  private static final String LATIN_1_CHARSET_NAME                 = "ISO8859_1";
  
  private static final Integer JIS_CHARSET_DCS                      = new java.lang.Integer(5);
  private static final String JIS_CHARSET_NAME                     = "JIS0208";
  
  private static final Integer CYRILLIC_CHARSET_DCS                 = new java.lang.Integer(6);
  private static final String CYRILLIC_CHARSET_NAME                = "ISO8859_5";
  
  private static final Integer LATIN_HEBREW_CHARSET_DCS             = new java.lang.Integer(7);
  private static final String LATIN_HEBREW_CHARSET_NAME            = "ISO8859_8";
  
  private static final Integer UCS2_CHARSET_DCS                     = new java.lang.Integer(8);
  /**
   * DCS 0x08 content is big-endian UTF-16 without a byte-order mark.
   */
  private static final String UCS2_CHARSET_NAME                    = "UnicodeBigUnmarked";
  
  private static final Integer ISO_2022_JP_CHARSET_DCS              = new java.lang.Integer(10);
  private static final String ISO_2022_JP_CHARSET_NAME             = "ISO2022JP";
  
  private static final Integer EXTENDED_KANJI_JIS_CHARSET_DCS       = new java.lang.Integer(13);
  private static final String EXTENDED_KANJI_JIS_CHARSET_NAME      = "JIS0212";
  
  private static final Integer KS_C_5601_CHARSET_DCS                = new java.lang.Integer(14);
  private static final String KS_C_5601_CHARSET_NAME               = "EUC_KR";
    


    /**
     * Store protocol config
     */
    protected SmppConnectorConfig smppConnectorConfig;
    
    /**
     * 7bit GSM codec 
     */
    protected GsmCharset gsmCharsetEncDec;
    
    /**
     * Supported DCSs to IANA character set enc/dec
     */
    protected HashMap dcsToIanaCharsetMap;

    /**
     * Preferred SMSC charcter set, if one is configured
     */
    protected String smscDefaultCharset;
    
    /**
     * Character set to DCS value map including custom mappings
     */
    protected HashMap ianaCharsetToDcsMap;

    /**
     * Interface type implementation for the session
     */
    protected ConnectionContext connectionContext;
    
    /**
     * Logging class callback
     */
    protected ContextLogger log;        
    
    /**
     * Create a new transcoder instance.
     * @param smppConnectorConfig The connectors protocol configuration
     * @param connectionContext The connection to make logging calls back on
     */
    public SMPPMessageTranscoder(SmppConnectorConfig smppConnectorConfig, ConnectionContext connectionContext) {
        this.smppConnectorConfig = smppConnectorConfig;
        this.connectionContext = connectionContext;
        // The connection context also serves as the logger.
        this.log = connectionContext;
        smscDefaultCharset = "";

        // 0: GSM default alphabet, 1: Logica Telepath variant
        switch(smppConnectorConfig.getSMSCCharset()) {
          // Only the values 0 and 1 create a GSM codec. Any other value leaves gsmCharsetEncDec
          // unset, and every GSM 7-bit encode and decode depends on it.
          case 0:                {gsmCharsetEncDec = new GsmCharset(); break;}
          case 1:                {gsmCharsetEncDec = new LogicaTelepathCharset(); break;}
        }     

        // The maps must exist before createMappingTables fills them. connectionContext is assigned
        // earlier because the tables depend on its protocolVersion.
        dcsToIanaCharsetMap = new HashMap();
        ianaCharsetToDcsMap = new HashMap();
        createMappingTables();
    }
    
    /**
     * Create the mapping table between SMPP DCS and IANA character sets.
     * <p>Populate dcsToIanaCharsetMap and ianaCharsetToDcsMap</p>
     */
    protected void createMappingTables()
    {
        // Character set mappings are only used from SMPP v3.4 on
        if (connectionContext.protocolVersion < 3) {
          // For v3.3 both maps stay empty and custom mappings are not merged. smscDefaultCharset
          // then stays empty, so text always goes out as GSM 7-bit.
          return ;
        }
        
        dcsToIanaCharsetMap.put(IA5_ASCII_CHARSET_DCS,             IA5_ASCII_CHARSET_NAME);
        dcsToIanaCharsetMap.put(LATIN_1_CHARSET_DCS,               LATIN_1_CHARSET_NAME);
        dcsToIanaCharsetMap.put(JIS_CHARSET_DCS,                   JIS_CHARSET_NAME);
        dcsToIanaCharsetMap.put(CYRILLIC_CHARSET_DCS,              CYRILLIC_CHARSET_NAME);
        dcsToIanaCharsetMap.put(LATIN_HEBREW_CHARSET_DCS,          LATIN_HEBREW_CHARSET_NAME);
        dcsToIanaCharsetMap.put(UCS2_CHARSET_DCS,                  UCS2_CHARSET_NAME);
        dcsToIanaCharsetMap.put(ISO_2022_JP_CHARSET_DCS,           ISO_2022_JP_CHARSET_NAME);
        dcsToIanaCharsetMap.put(EXTENDED_KANJI_JIS_CHARSET_DCS,    EXTENDED_KANJI_JIS_CHARSET_NAME);
        dcsToIanaCharsetMap.put(KS_C_5601_CHARSET_DCS,             KS_C_5601_CHARSET_NAME);
        
        // Keys are normalised through AliasedCharsets.lookup so that a configured alias and the
        // built-in name land on the same entry. smscDefaultCharset is normalised the same way
        // before it is used as a key.
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(IA5_ASCII_CHARSET_NAME),   IA5_ASCII_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(LATIN_1_CHARSET_NAME),     LATIN_1_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(JIS_CHARSET_NAME),         JIS_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(CYRILLIC_CHARSET_NAME),    CYRILLIC_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(LATIN_HEBREW_CHARSET_NAME),LATIN_HEBREW_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(UCS2_CHARSET_NAME),        UCS2_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(ISO_2022_JP_CHARSET_NAME), ISO_2022_JP_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(EXTENDED_KANJI_JIS_CHARSET_NAME),EXTENDED_KANJI_JIS_CHARSET_DCS);
        ianaCharsetToDcsMap.put(AliasedCharsets.lookup(KS_C_5601_CHARSET_NAME),   KS_C_5601_CHARSET_DCS);  
        
        // Custom mappings are merged last so that they override the built-in entries above.
        mergeCustomMappings();
    }

    /**
     * Merge any custom DCS <-> IANA character set mappings specified in
     * the configuration data.
     */
    protected void mergeCustomMappings()
    {     
        // Apply custom mappings that might override default mappings
        HashMap customMap  = smppConnectorConfig.getDcsToCharsetMap();
        Iterator iter;
        Object key, value;
        if (customMap != null)
        {
            for(iter = customMap.keySet().iterator(); iter.hasNext();)
            {
                key = iter.next();
                value = customMap.get(key);
                // Entries of the wrong types are skipped silently. Charset names are normalised,
                // but DCS keys are used as given.
                if (key instanceof Integer && value instanceof String)
                {
                    dcsToIanaCharsetMap.put(key, AliasedCharsets.lookup((String)value));
                          
                }
            }
        }
        
        // Merge custom mappings for the preferred SMSC character set
        smscDefaultCharset = AliasedCharsets.lookup(smppConnectorConfig.getSmscDefaultCharset());
        // DCS 0 gets the preferred charset only when no custom mapping has claimed it; the
        // built-in table never fills 0.
        if (smscDefaultCharset.length() > 0
            && ! dcsToIanaCharsetMap.containsKey(SMSC_DEFAULT_CHARSET_DCS))
        {
            // We only add this value if it doesn't override a regular DCS -> character set mapping
            dcsToIanaCharsetMap.put(SMSC_DEFAULT_CHARSET_DCS, smscDefaultCharset);
        }
                
        // Now add mappings between character sets and DCS (all values really need to be integers)
        customMap  = smppConnectorConfig.getCharsetToDcsMap();
        if (customMap != null)
        {
            for(iter = customMap.keySet().iterator(); iter.hasNext();)
            {
                key = iter.next();
                value = customMap.get(key);
                if (key instanceof String && value instanceof Integer)
                {
                    ianaCharsetToDcsMap.put(AliasedCharsets.lookup(((String)key)), value);
                }
            }
        }
        
        // Merge custom mappings for the preferred SMSC character set
        if (smscDefaultCharset.length() > 0
            && ! ianaCharsetToDcsMap.containsKey(smscDefaultCharset))
        {
            // We only add this value if it doesn't override a regular character set -> DCS mapping
            ianaCharsetToDcsMap.put(smscDefaultCharset, SMSC_DEFAULT_CHARSET_DCS);
        }

    }
    
    // --------------------------------------------------------------------------//
    // Encoding methods
    // --------------------------------------------------------------------------//
    
    /**
     * Get the service type to use as an otional parameter.
     * @param props The message envelope.
     * @return The service type.
     */
    public String encodeServiceType(PropertySet props) {
      String serviceType = "";
      try {
          if(props.containsProperty(SMPPProp.SERVICE_TYPE)) {
              serviceType = props.getString(SMPPProp.SERVICE_TYPE);
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return serviceType;
    }

    /**
     * Transfer the service type from the delivery indication into the message
     * properties.
     * @param props The message envelope.
     * @param serviceType The SMPP service type.
     *
     */
    public void decodeServiceType(PropertySet props, String serviceType) {
      // An empty service type is not stored, so re-encoding gives "" again.
      if( (serviceType != null) && (serviceType.length() > 0) ) {
          props.setString(SMPPProp.SERVICE_TYPE, serviceType);
      }
    }
    
    /**
     * Encode the source address to use in the delivery indication.
     * @param message The message submitted to the gateway.
     * @return The source address to use in the SMPP PDU.
     * @exception SMPPEncodingException If there is no suitable FROM matching
     *                the protocol version.
     */
    public SMSAddress encodeSourceAddress(PropertySet message) throws SMPPEncodingException {
      try {
          // Without FROM, null is returned and callers leave the PDU's source fields as they are.
          // A FROM with no usable entry is an error, and the first usable entry wins.
          if(message.containsProperty(Prop.FROM)) {
              PropertySet[] from = message.getPropertySetArrayReadOnly(Prop.FROM);
              for(int i = 0; i < from.length; i++) {
                  SMSAddress address = SmppUtils.extractAddress(from[i]);
                  if(address != null) {
                      return address;
                  }
              }
              throw new SMPPEncodingException("Missing or invalid originator address.");
          }
          return null;
      } catch(PropertyNotFoundException ignored) {
          return null;
      }
    }

    /**
     * Transfer the source address from the delivery indication into the message
     * properties.
     * @param message The message envelope.
     * @param address The originating MSISDN.
     * @param ton The type of number from the delivery indication.
     * @param npi The number-plan identifier from the delivery indication.
     */
    public void decodeSourceAddress(PropertySet message, String address, int ton, int npi) {
      Address[] from = { new SMSAddress(address, ton, npi).toAddress() };
      message.setPropertySetArray(Prop.FROM, from);
    }

    /**
     * Encode the destination addresses to use in the submit_sm PDU.
     * @param message The message submitted to the gateway.
     * @return The destination address to use in the SMPP PDU.
     * @exception SMPPEncodingException If there is no suitable destination
     *                address available.
     */
    public SMSAddress[] encodeDestinationAddresses(PropertySet message) throws SMPPEncodingException {
      try {
          if(message.containsProperty(Prop.TO)) {
             PropertySet[] to = message.getPropertySetArrayReadOnly(Prop.TO);
             ArrayList tmp = new ArrayList(to.length);
             // Unusable entries are skipped. The method returns at least one address or throws.
             for(int i = 0; i < to.length; i++) {
                 SMSAddress address = SmppUtils.extractAddress(to[i]);
                 if(address != null) {
                     tmp.add(address);
                 }
             }
             if(tmp.size() > 0) {
                return (SMSAddress[]) tmp.toArray(new SMSAddress[tmp.size()]);
             }
          }
      } catch(PropertyNotFoundException ignored) { }
      String s = "No valid recipients in outbound message.";
      throw new SMPPEncodingException(s);
    }
    
    /**
     * Transfer the destination address from the delivery indication into the message
     * properties.
     * @param message The message envelope.
     * @param address The destination MSISDN.
     * @param ton The type of number from the delivery indication.
     * @param npi The number-plan identifier from the delivery indication.
     */
    public void decodeDestinationAddress(PropertySet message, String address, int ton, int npi) {
      Address[] to = { new SMSAddress(address, ton, npi).toAddress() };
      message.setPropertySetArray(Prop.TO, to);
    }

    /**
     * Transfer the destination address fromt he submit_multi PDU into the message
     * properties.
     * @param message The message where the data will be transferred.
     * @param submitMulti The decoded submit multi pdu.
     */
    public void decodeDestinationAddresses(PropertySet message, SmppPduSubmitMulti submitMulti) {
        int count = submitMulti.getNumberOfDests();
        Address[] recipients = new Address[count];
        // Recipients keep the order in which the PDU lists them.
        for(int i = 0; i < count; i++) {
            recipients[i] = new SMSAddress(submitMulti.getDestinationAddr(i),
                                           submitMulti.getDestAddrTon(i),
                                           submitMulti.getDestAddrNpi(i)).toAddress();
        }
        message.setPropertySetArray(Prop.TO, recipients);
    }

    /**
     * Encode the ESM class to use in the SMPP PDU. This method
     * will first look for the ESM_CLASS property and return that item if
     * present. Otherwise, the ESM_CLASS will be synthesize appropriately
     * from other properties.
     * @param message The message submitted by the user.
     * @param smscToEsme If true, the message is being encoded on route to
     *                  an ESME. Otherwise, the messge is being encoded
     *                  on route to an SMSC.
     * @return The ESM_CLASS byte to be used.
     */
    public byte encodeEsmClass(PropertySet message, boolean smscToEsme) {
      byte esmClass = 0;
      try {
          // A literal ESM_CLASS is used unchanged, and no reply-path, UDHI or receipt bits are
          // derived. It must therefore already agree with the header that encodeUdh writes.
          if(message.containsProperty(SMPPProp.ESM_CLASS)) {
              return message.getByte(SMPPProp.ESM_CLASS);
          }
          
          // protocolVersion 2 is v3.3 and 3 is v3.4; any other value yields 0.
          if(connectionContext.protocolVersion == 2) {
              esmClass = encodeEsmFor33(message, esmClass, smscToEsme);
          } else if(connectionContext.protocolVersion == 3) {
              esmClass = encodeEsmFor34(message, esmClass, smscToEsme);
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      
      return esmClass;
    }

    /**
     * Decode the esm class into message properties.
     * @param message The message where properties are to be stored.
     * @param smscToEsme If the message was received from an SMSC. Otherwise
     *                  the message was received from an ESME.
     * @param esmClass The ESM_CLASS byte from the PDU.
     */
    public void decodeEsmClass(PropertySet message, boolean smscToEsme, byte esmClass) {
      // The raw byte is always stored, even when the version-specific decoding below adds nothing.
      message.setByte(SMPPProp.ESM_CLASS, esmClass);
      if(connectionContext.protocolVersion == 2) {
          decodeEsmFor33(message, esmClass, smscToEsme);
      } else if(connectionContext.protocolVersion == 3) {
          decodeEsmFor34(message, esmClass, smscToEsme);
      }
    }

    /**
     * Encode the protocol ID for the SMPP PDU.
     * @param message The message to send/receive.
     * @return The protocol ID to be placed in the SMPP PDU.
     */
    public byte encodeProtocolId(PropertySet message) {
      byte protocolId = 0;
      try {
          if(message.containsProperty(SMSProp.SMS_PROTOCOL_IDENTIFIER)) {
              protocolId = message.getByte(SMSProp.SMS_PROTOCOL_IDENTIFIER);
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return protocolId;
    }
    
    /**
     * Decode the protocol id property.
     * @param message The message where the protocol id will be stored.
     * @param protocolId The protocol ID from the PDU.
     */
    public void decodeProtocolId(PropertySet message, byte protocolId) {
        message.setByte(SMSProp.SMS_PROTOCOL_IDENTIFIER, protocolId);
    }
    
    /**
     * Encode the priortiy flag for the PDU. This is the
     * value to use in the priority_flag field of the SMPP PDU.
     * @param message The message.
     * @return The priority flag value to use.
     */
    public int encodePriorityFlag(PropertySet message) {
      int priorityFlag = 0;
      try {
          if(message.containsProperty(SMPPProp.PRIORITY_LEVEL)) {
              int p = message.getInt(SMPPProp.PRIORITY_LEVEL);
              // An explicit PRIORITY_LEVEL of 1 to 3 is copied, and any other level gives 0. The
              // generic PRIORITY is consulted only when PRIORITY_LEVEL is absent.
              switch(p) {
                  case 1:    {priorityFlag = 0x01; break;}
                  case 2:    {priorityFlag = 0x02; break;}
                  case 3:    {priorityFlag = 0x03; break;}
              }
          } else if(message.containsProperty(Prop.PRIORITY)) {
              int p = message.getInt(Prop.PRIORITY);
              switch(p) {
                  // Only the highest priority raises the flag
                  case 9:    {priorityFlag = 0x03; break;}
              }
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      
      if(connectionContext.protocolVersion == 2) {
          // v3.3 has a single priority bit, so only level 3 survives, as 1; levels 1 and 2 become
          // 0.
          priorityFlag = priorityFlag == 3 ? 1 : 0;
      }
      return priorityFlag;
    }
    
    /**
     * Decode the priority flag into message properties.
     * @param message The message.
     * @param priorityFlag The priority flag from the PDU.
     */
    public void decodePriorityFlag(PropertySet message, int priorityFlag) {
      // PDU values map back to PRIORITY 5 or 9, and values outside the listed cases leave both
      // properties unset. An encoded PRIORITY 9 decodes as 9, while every other PRIORITY comes
      // back as 5.
      if(connectionContext.protocolVersion == 2) {
          switch(priorityFlag) {
              case 0:    {message.setInt(Prop.PRIORITY, 5); break;} 
              case 1:    {message.setInt(Prop.PRIORITY, 9); break;}
          }
      } else if(connectionContext.protocolVersion == 3) {
          switch(priorityFlag) {                
              case 0:    
                    {message.setInt(Prop.PRIORITY, 5);
                     message.setInt(SMPPProp.PRIORITY_LEVEL, 0);
                     break;}
              case 1: 
                    {message.setInt(Prop.PRIORITY, 5);
                     message.setInt(SMPPProp.PRIORITY_LEVEL, 1);
                     break;}
              case 2: 
                    {message.setInt(Prop.PRIORITY, 5);
                     message.setInt(SMPPProp.PRIORITY_LEVEL, 2);
                     break;}
              case 3: 
                    {message.setInt(Prop.PRIORITY, 9);
                     message.setInt(SMPPProp.PRIORITY_LEVEL, 3);
                     break;}
          }
      }
    }
    
    /**
     * Encode the scheduled delivery time to use in the PDU.
     * @param message The message.
     * @return The scheduled delivery time to use in the PDU.
     */
    public String encodeScheduledDeliveryTime(PropertySet message) {
      String scheduledDeliveryTime = "";
      try {
          if(message.containsProperty(Prop.DELIVERY_DATE)) {
              scheduledDeliveryTime = encodeDate(message.getDate(Prop.DELIVERY_DATE));
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return scheduledDeliveryTime;
    }
    
    /**
     * Decode the scheduled delivery time from the PDU.
     * @param message The message to store the time.
     * @param scheduledDeliveryTime The SMPP scheduled delivery time.
     * @throws SMPPDecodingException If the date is invalid.
     */
    public void decodeScheduledDeliveryTime(PropertySet message, String scheduledDeliveryTime) throws SMPPDecodingException {
      if( (scheduledDeliveryTime != null) && (scheduledDeliveryTime.length() > 0) ) {
          message.setDate(Prop.DELIVERY_DATE, decodeDate(scheduledDeliveryTime));
      }
    }
    
    /**
     * Encode the validity period to use in the SMPP PDU.
     * @param message The message.
     * @return The validity period as a SMPP string.
     */
    public String encodeValidityPeriod(PropertySet message) {
      String validityPeriod = "";
      try {
          if(message.containsProperty(Prop.EXPIRY_DATE)) {
              validityPeriod = encodeDate(message.getDate(Prop.EXPIRY_DATE));
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return validityPeriod;
    }
    
    /**
     * Decode the validity/expiry time from the PDU.
     * @param message The message where the date will be stored.
     * @param validityPeriod The SMPP validity time.
     * @exception SMPPDecodingException If the date is invalid.
     */
    public void decodeValidityPeriod(PropertySet message, String validityPeriod) throws SMPPDecodingException {
      if( (validityPeriod != null) && (validityPeriod.length() > 0) ) {
          message.setDate(Prop.EXPIRY_DATE, decodeDate(validityPeriod));
      }
    }
    
    /**
     * Encode the delivery status and acknowledgement requests
     * @param message The message used to set the request options.
     * @param defaultValue A default value to use set as a starting point.
     * @return The SMPP registered delivery options based on the message and default
     *                  value parameters.
     */
    public byte encodeRegisteredDelivery(PropertySet message, byte defaultValue) {
      // defaultValue is the starting point that the properties adjust; every caller shown passes
      // 0.
      byte registeredDelivery = (byte) defaultValue;

      try {
          if(connectionContext.protocolVersion == 2) {
              // v3.3 carries only the 0x01 receipt request, and a warning is logged because the
              // user reference cannot travel with it.
              if(    message.containsProperty(Prop.DELIVERY_STATUS_REQUESTED)
                     && message.getBoolean(Prop.DELIVERY_STATUS_REQUESTED)) {
                  registeredDelivery = (byte) 0x01;
                  log.warn(new StringBuffer(128)
                            .append("Status requested for message outbound on ")
                            .append("SMPP v3.3. Cannot preserve user message ")
                            .append("reference and hence will not be able to ")
                            .append("corrlate status when it arrives.")
                            .toString());
              }
          } else if(connectionContext.protocolVersion == 3) {
              // An explicit REGISTERED_DELIVERY takes precedence over the boolean properties. Bits
              // 0x01 and 0x02 are exclusive here, and when both are set only 0x01 is kept. Bits
              // 0x04, 0x08 and 0x10 are copied, and higher bits are not.
              if(message.containsProperty(SMPPProp.REGISTERED_DELIVERY)) {
                  byte b = message.getByte(SMPPProp.REGISTERED_DELIVERY);
                  if((b & 0x01) != 0) {
                      registeredDelivery |= 0x01;
                  } else if ((b & 0x02) != 0) {
                      registeredDelivery |= 0x02;
                  }
                  if((b & 0x04) != 0) {
                      registeredDelivery |= 0x04;
                  }
                  if((b & 0x08) != 0) {
                      registeredDelivery |= 0x08;
                  }
                  if((b & 0x10) != 0) {
                      registeredDelivery |= 0x10;
                  }
              } else {
                  if(    message.containsProperty(Prop.DELIVERY_STATUS_REQUESTED)
                      && message.getBoolean(Prop.DELIVERY_STATUS_REQUESTED)) {
                      // The two low bits are cleared before setting 0x01, so a default of 0x02
                      // becomes 0x01 instead of 0x03.
                      registeredDelivery &= 0xFFFFFFFC;
                      registeredDelivery |= 0x01;
                  }
                  if(message.containsProperty(Prop.READ_CONFIRMATION_REQUESTED)
                      && message.getBoolean(Prop.READ_CONFIRMATION_REQUESTED)) {
                      // Bits 0x08 and 0x04 are cleared before setting 0x04, so a default of 0x08
                      // becomes 0x04.
                      registeredDelivery &= 0xFFFFFFF3;
                      registeredDelivery |= 0x04;
                  }
              }
          }
      } catch(PropertyNotFoundException ignored) { /* Ignored */ }
      return registeredDelivery;
    }
    
    /**
     * Decode the registered_delivery value into message parameters.
     * @param message The message properties.
     * @param registeredDelivery The registered delivery value from the PDU.
     */
    public void decodeRegisteredDelivery(PropertySet message, byte registeredDelivery) {
      byte rdValue = 0;
      boolean deliveryStatusRequested = false;
      boolean readReceiptRequested = false;
      
      if(connectionContext.protocolVersion == 2) {
          // v3.3 treats only the exact value 0x01 as a request; any other value requests nothing.
          if(registeredDelivery == 0x01) {
              deliveryStatusRequested = true;
          }
      } else if(connectionContext.protocolVersion == 3) {
          if((registeredDelivery & 0x01) != 0) {
              rdValue |= 0x01;
              deliveryStatusRequested = true;
          }
          
          if((registeredDelivery & 0x02) != 0) {
              rdValue |= 0x02;
              deliveryStatusRequested = !deliveryStatusRequested;
          }
          if((registeredDelivery & 0x4) != 0) {
              rdValue |= 0x04;
              readReceiptRequested = true;
          }
          if((registeredDelivery & 0x08) != 0) {
              rdValue |= 0x08;
          }
          if((registeredDelivery & 0x10) != 0) {
              rdValue |= 0x10;
          }
          // REGISTERED_DELIVERY is set only on v3.4. It keeps the bits 0x01 to 0x10 of the PDU
          // value and drops higher bits.
          message.setByte(SMPPProp.REGISTERED_DELIVERY, rdValue);
      }
      
      if(readReceiptRequested) {
          message.setBoolean(Prop.READ_CONFIRMATION_REQUESTED, true);
      }
      if(deliveryStatusRequested) {
          message.setBoolean(Prop.DELIVERY_STATUS_REQUESTED, true);
      }
    }
    
    /**
     * Encode the replace_if_present_flag
     * @param message The message.
     * @return The replace_if_present_flag.
     */
    public int encodeReplaceIfPresentFlag(PropertySet message) {
      int replaceIfPresentFlag = 0;
      try {
          if(    message.containsProperty(Prop.REPLACE_EXISTING)
                 && message.getBoolean(Prop.REPLACE_EXISTING)) {
              replaceIfPresentFlag = 1;
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return replaceIfPresentFlag;
    }
    
    /**
     * Decode replace_if_present_flag into message properties.
     * @param message The message where properties are stored.
     * @param replaceIfPresentFlag The flag from the PDU (0x01).
     */
    public void decodeReplaceIfPresentFlag(PropertySet message, int replaceIfPresentFlag) {
      if((replaceIfPresentFlag & 0x01) != 0) {
          message.setBoolean(Prop.REPLACE_EXISTING, true);
      }
    }
    
    /**
     * Encode the SMPP default message id for the PDU.
     * @param message The message.
     * @return The message ID to use.
     */
    public int encodeSmDefaultMessageId(PropertySet message) {
      int smDefaultMessageId = 0;
      try {
          if(message.containsProperty(SMPPProp.SM_DEFAULT_MESSAGE_ID)) {
              smDefaultMessageId = message.getInt(SMPPProp.SM_DEFAULT_MESSAGE_ID);
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return smDefaultMessageId;
    }
    
    /**
     * Decode the SMPP default message id factory parameter.
     * @param message The message where the ID will be stored.
     * @param smDefaultMessageId The message id.
     */
    public void decodeSmDefaultMessageId(PropertySet message, int smDefaultMessageId) {
        message.setInt(SMPPProp.SM_DEFAULT_MESSAGE_ID, smDefaultMessageId);
    }
    
    /**
     * Encode the receipted message id to use in a delivery indication
     * @param props The message from the container.
     * @return The message id of the originating message.
     */
    public String encodeReceiptedMessageId(PropertySet props) {
      String receiptedMessageId = "";
      try {
          if(props.containsProperty(Prop.DELIVERY_CORRELATION_ID)) {
              String[] ids = props.getStringArray(Prop.DELIVERY_CORRELATION_ID);
              // Only the first correlation ID is used, and an empty array gives "".
              if(ids.length > 0) {
                  receiptedMessageId = ids[0];
              }
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return receiptedMessageId;
    }

    /**
     * Decode the delivery indication receipted message id factory parameter
     * @param props The message where the data will be placed.
     * @param receiptedMessageId The delivery indication message id. I.e. The
     *                  SMSC's/Gateway's messageId for the submit_sm originated
     *                  message.
     */
    public void decodeReceiptedMessageId(PropertySet props, String receiptedMessageId) {
        props.setStringArray(Prop.DELIVERY_CORRELATION_ID, new String[]{receiptedMessageId});
    }

    /**
     * Encode the message state value to use in a SMPP delivery indication.
     * @param props The message from the container.
     * @return The SMPP message state.
     */
    public int encodeMessageState(PropertySet props) {
      int messageState = 0;
      try {
          if(props.containsProperty(Prop.DELIVERY_STATUS)) {
              // DELIVERY_STATUS maps to message_state as 0 to 2, 1 to 1, 2 to 5, 4 to 6, 5 to 3
              // and 6 to 8. Status 3, any other value, or no status at all gives 0.
              switch(props.getInt(Prop.DELIVERY_STATUS)) {
                  case 0: {messageState = 2; break;}
                  case 1: {messageState = 1; break;}
                  case 2: {messageState = 5; break;}
                  case 4: {messageState = 6; break;}
                  case 5: {messageState = 3; break;}
                  case 6: {messageState = 8; break;}
              }
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      
      return messageState;
    }
    
    /**
     * Decode the message_state into message properties
     * @param props The message from the container.
     * @param messageState The SMPP message state.
     */
    public void decodeMessageState(PropertySet props, int messageState) {
      int i;
      // This is not the exact inverse of encodeMessageState: states 4 and 5 both give 2, and 7
      // gives 1. A state of 0 or above 8 leaves DELIVERY_STATUS unset.
      switch(messageState) {
          case 0x01:   {i = 0x01; break;}
          case 0x02:   {i = 0x00; break;}
          case 0x03:   {i = 0x05; break;}
          case 0x04:   {i = 0x02; break;}
          case 0x05:   {i = 0x02; break;}
          case 0x06:   {i = 0x04; break;}
          case 0x07:   {i = 0x01; break;}
          case 0x08:   {i = 0x06; break;}
          default: return;
      }
      props.setInt(Prop.DELIVERY_STATUS, i);
    }

    /**
     * Encode the network error code value to use in a SMPP delivery receipt.
     * @param props The message from the container.
     * @return The 3 byte network error code.
     */
    public byte[] encodeNetworkErrorCode(PropertySet props) {
      byte[] networkErrorCode = new byte[3];
      try {
          if(props.containsProperty(Prop.DELIVERY_STATUS_REASON_CODE)) {
              int networkErrorCodeInt = props.getInt(Prop.DELIVERY_STATUS_REASON_CODE);
              // The low 24 bits go out big-endian, so 0x030001 gives {03, 00, 01}. Higher bits are
              // dropped, and without a reason code three zero bytes are returned.
              networkErrorCode[2] = (byte)(networkErrorCodeInt & 0xFF);
              networkErrorCode[1] = (byte)((networkErrorCodeInt >> 8) & 0xFF);
              networkErrorCode[0] = (byte)((networkErrorCodeInt >> 16) & 0xFF);
          }
      } catch(PropertyNotFoundException ignored) {
          /* Ignored */
      }
      return networkErrorCode;
    }
    
    /**
     * Decode the network_error_code into message properties
     * @param props The message from the container.
     * @param networkErrorCode The 3 byte network error code.
     */
    public void decodeNetworkErrorCode(PropertySet props, byte[] networkErrorCode) {
      int deliveryStatusReasonCode = 0;
      // The masks undo each byte's sign extension, so {03, 80, 01} gives 0x038001. The array must
      // hold at least three bytes.
      deliveryStatusReasonCode = deliveryStatusReasonCode | (networkErrorCode[2] & 0xFF);
      deliveryStatusReasonCode = deliveryStatusReasonCode | ((networkErrorCode[1] << 8) & 0xFFFF) ;
      deliveryStatusReasonCode = deliveryStatusReasonCode | ((networkErrorCode[0] << 16) & 0xFFFFFF);
      
      props.setInt(Prop.DELIVERY_STATUS_REASON_CODE, deliveryStatusReasonCode);

    }
    
    /**
     * Decode the dest_addr_subunit into message properties
     * @param props The message from the container.
     * @param value The value from the PDU.
     */
    public void decodeDestAddrSubunit(PropertySet props, byte value) throws SMPPDecodingException {
      int i;
      // This is the inverse of encodeDestAddrSubunit. Values 1 to 4 give classes 0 to 3, and 0 or
      // anything above 4 is rejected.
      switch(value) {
          case 0x01:   {i = 0; break;}
          case 0x02:   {i = 1; break;}
          case 0x03:   {i = 2; break;}
          case 0x04:   {i = 3; break;}
          default:
              throw new SMPPDecodingException(new StringBuffer(64)
                                                .append("Cannot decode invalid dest_addr_subunit: ")
                                                .append(value)
                                                .append(" to message class.")
                                                .toString()
                            );
      }
      props.setInt(SMSProp.MESSAGE_CLASS, i);
    }

    /**
     * Determine if the dest_addr_subunit needs to be encoded based on the
     * message properties.
     * @param props The message from the container
     * @return true If the dest_addr_subunit is to be encoded.
     */
    public boolean shouldEncodeDestAddrSubunit(PropertySet props) {
      return props.containsProperty(SMSProp.MESSAGE_CLASS);
    }
    
    /**
     * Encode the dest_addr_subunit from the message class of the message.
     * @param props The message from the container.
     * @return The dest_addr_subunit.
     */
    public byte encodeDestAddrSubunit(PropertySet props) throws SMPPEncodingException {
      // Callers invoke this only after shouldEncodeDestAddrSubunit, so the fallback to class 0
      // matters only for direct calls. Classes 0 to 3 map to 1 to 4, and anything else is refused.
      int messageClass;
      try {
          messageClass = props.getInt(SMSProp.MESSAGE_CLASS);
      } catch(PropertyNotFoundException ignored) {
          messageClass = 0;
      }
      
      switch(messageClass) {
          case 0:   {return 0x01;}
          case 1:   {return 0x02;}
          case 2:   {return 0x03;}
          case 3:   {return 0x04;}
          default: throw new SMPPEncodingException(new StringBuffer(64)
                                                     .append("Cannot encode invalid message class: ")
                                                     .append(messageClass)
                                                     .append(" in dest_addr_subunit.")
                                                     .toString()
                                 );
      }
    }

    /**
     * Encode the TEXT_CONTENT (or DELIVERY_STATUS_MESSAGE) from a message into
     * the supplied SMPP ByteBuffer.
     * 
     * @param props The message  from which the 
     *                  textual data is to be extracted.
     * @param buffer The buffer into which the encoded data will be stored.
     * @return The Data Coding Scheme (DCS) value to use in the short message
     *                  header.
     */
    public byte encodeTextContent(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException {
        // TEXT_CONTENT takes precedence over DELIVERY_STATUS_MESSAGE. With neither present, an
        // empty string is encoded and no content bytes are written.
        String content = "";
        try {
            if (props.containsProperty(Prop.TEXT_CONTENT)) {
                content = props.getString(Prop.TEXT_CONTENT);
            } else if (props.containsProperty(Prop.DELIVERY_STATUS_MESSAGE)) {
                content = props.getString(Prop.DELIVERY_STATUS_MESSAGE);
            } 
        }
        catch(PropertyNotFoundException e) { };
        
        byte [] encodedContent = new byte[0];  // Written to buffer at the end.
        byte dcs = 0;

        boolean useGsm7bit = true; // Defaults to true by connection protocol version
        boolean tryUcs2 = false;

        // A preferred SMSC charset applies only from v3.4 on; v3.3 always uses the GSM 7-bit
        // codec. For v3.3, createMappingTables also leaves smscDefaultCharset empty, so both
        // conditions agree.
        if( connectionContext.protocolVersion > 2 
            && smscDefaultCharset.length() > 0
        ) {
            // SMPP 3.4 or greater - smscDefaultCharset specified, use that
            useGsm7bit = false;
        }
        
        try {
            if (useGsm7bit) {
                // Got to use gsm7bit on 3.3, or there is no configured preference to try
                log.trace(new StringBuffer(128).append("Attempting text encode with GSM 7bit.").toString());
                encodedContent = gsmCharsetEncDec.toBytes(content, false);
                dcs = 0x00;
            }
            else {
                // Using the smscDefaultCharset - protocol version > 3.3
                log.trace(new StringBuffer(128).append("Attempting text encode with ").append(smscDefaultCharset).append('.').toString());
                encodedContent = content.getBytes(smscDefaultCharset);
                // This lookup always finds an entry, because mergeCustomMappings puts
                // smscDefaultCharset into ianaCharsetToDcsMap, either with its own DCS or with
                // 0x00.
                dcs = ((Integer)ianaCharsetToDcsMap.get(smscDefaultCharset)).byteValue();
            }
        }
        catch (UnsupportedEncodingException e) {
            // Only a JVM lacking the preferred charset leads here. The content is then sent as
            // UCS2 with DCS 0x08 instead of failing.
            tryUcs2 = true; // Failed - try ucs2
        }
        
        if (tryUcs2 == true) {
            try 
            {
               log.trace(new StringBuffer(128).append("Attempting text encode with ").append(UCS2_CHARSET_NAME).append('.').toString());
               encodedContent = content.getBytes(UCS2_CHARSET_NAME);      
               
               if (connectionContext.protocolVersion == 2)
               {
                   dcs = 0x08;
               }
               else
               {
                   dcs = 0x08;
               }
            }
            catch (UnsupportedEncodingException e){
                String s = new StringBuffer(128)
                       .append("Failed to encode text content for SMPP PDU.")
                       .append(" Tried GSM7-bit:").append(useGsm7bit)
                       .append(" Preferred character set:").append(smscDefaultCharset)
                       .append(" Protocol version:").append(Integer.toHexString(connectionContext.protocolVersion))
                       .toString();
                throw new SMPPEncodingException(s, e);
            }
        }

        // The content goes after whatever encodeUdh has already placed in the buffer.
        buffer.appendBytes(encodedContent);
        return dcs;
    }

    /**
     * Encode the BINARY_CONTENT from a message into the supplied 
     * SMPP ByteBuffer as a Octet String.
     * 
     * @param props The message  from which the 
     *                  binary data is to be extracted.
     * @param buffer The buffer into which the encoded data will be stored.
     * @return The data coding byte.
     * @throws SMPPEncodingException If the binary content is missing or invalid.
     */
    public byte encodeBinaryContent(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException {
        try {
	    if (props.containsProperty(Prop.BINARY_CONTENT)) {
                buffer.appendBytes(props.getBytes(Prop.BINARY_CONTENT));
                return 0x04; // 8bit gsm data DCS
            }
        }
        catch(PropertyNotFoundException ignored) { /* Ignored */ }
        throw new SMPPEncodingException("No binary content in props.");
    }
    
    /**
     * Encode the MULTIPART_CONTENT from a message into the supplied 
     * SMPP ByteBuffer as a Octet String.
     * <p>The first text/plain or GSM binary part in the array
     * will be encoded into the pdu.</p>
     * 
     * @param props The message from which the data to be encoded is extracted.
     * @param buffer The buffer into which the encoded data will be stored.
     * @return The data coding byte.
     * @throws SMPPEncodingException If the multi part content is missing or invalid.
     */
    protected byte encodeMultipartAlternative(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException {
        try {
            if (props.containsProperty(Prop.MULTIPART_CONTENT)) {
                PropertySet[] parts = props.getPropertySetArrayReadOnly(Prop.MULTIPART_CONTENT);
                
                // The first text/plain or GSM binary part wins. Parts of other types, and parts
                // without CONTENT_TYPE, are skipped.
                for(int i = 0; i < parts.length; i++) {
                    if(parts[i].containsProperty(Prop.CONTENT_TYPE)) {
                        String type = parts[i].getString(Prop.CONTENT_TYPE); 
                        if(type.equalsIgnoreCase("text/plain")) {
                            return encodeTextContent(parts[i], buffer);
                        } else if(type.equalsIgnoreCase("application/x-network365-agora-gsm-binary")) {
                            return encodeBinaryContent(parts[i], buffer);
                        }
                    }
                }
            }
        } catch(PropertyNotFoundException ignored) {
            /* Ignored */
        }
        String s = "No suitable content in multipart/alternative message.";
        throw new SMPPEncodingException(s);
    }

    /**
     * Extract and encode the message content as a short
     * message UDATA field.
     * @param props The message to encode the content from.
     * @param buffer The buffer into which the encoded data will be stored.
     * @return The data coding scheme to use in the PDU.
     * @exception SMPPEncodingException If the message content
     *                  cannot be encoded to a valud SMPP UDATA field.
     */
    public byte encodeMessageBody(PropertySet props, SmppByteBuffer buffer) throws SMPPEncodingException {
      // The UDH is written first because UDHL and UDH precede the content inside the short
      // message.
      encodeUdh(props, buffer);
      
      byte dcs = (byte) 0x00;
      try {
          // Without CONTENT_TYPE, only the header is written and the DCS stays 0x00.
          if(props.containsProperty(Prop.CONTENT_TYPE)) {
              String contentType = props.getString(Prop.CONTENT_TYPE);
              if(contentType.equalsIgnoreCase("text/plain")
                 || contentType.equalsIgnoreCase("message/delivery-status")) {
                  dcs = encodeTextContent(props, buffer);
              } else if(contentType.equalsIgnoreCase("application/x-network365-agora-gsm-binary")) {
                  dcs = encodeBinaryContent(props, buffer);
              } else if(contentType.equalsIgnoreCase("multipart/alternative")) {
                  dcs = encodeMultipartAlternative(props, buffer);
              } else {
                  String s = new StringBuffer()
                                 .append("Cannot encode message with content type: ")
                                 .append(contentType)
                                 .toString();
                  throw new SMPPEncodingException(s);
              }
          }
      } catch(PropertyNotFoundException ignored) { /* Ignored */ }
      
      // Message-class folding runs last so that it sees the final alphabet DCS from the content
      // encoder.
      return encodeSmpp33MessageClass(props, dcs);
    }
    
    /**
     * Encodes the Message class (if any) into the DCS field
     *
     * @param message The message from the container.
     * @param dcs The data coding scheme byte as derived from the
     *                  message encoding process.
     * @return The DCS to be encoded in the SMPP PDU
     * @throws SMPPEncodingException if an attempt is made to encode 
     * a Message Class value in a Data Coding Scheme value that cannot take
     * it.
     */
    public byte encodeSmpp33MessageClass(PropertySet message, byte dcs) 
                                        throws SMPPEncodingException
    {
        // The message class is folded into the DCS only on v3.3, where protocolVersion is 2. v3.4
        // carries it in dest_addr_subunit instead. A message without MESSAGE_CLASS leaves the DCS
        // as given.
        if (    (connectionContext.protocolVersion == 2) 
             && (message.containsProperty(SMSProp.MESSAGE_CLASS))
           )
        {
            
            switch(dcs) {
                case 0x0:
                case 0x4: {
                    // The result is coding group 0xF0 with the alphabet bit kept. Binary content
                    // (0x04) with class 1 becomes 0xF5, and GSM text (0x00) with class 0 becomes
                    // 0xF0.
                    dcs |= (byte) 0xF0;  
                    int messageClass = 0;
                    try {
                        messageClass = message.getInt(SMSProp.MESSAGE_CLASS);
                    } catch(PropertyNotFoundException ignored) {
                        /* Ignored */
                    } 
                    switch(messageClass) {
                        case 0: {dcs |= (byte) 0x0; break; }
                        case 1: {dcs |= (byte) 0x1; break; }
                        case 2: {dcs |= (byte) 0x2; break; }
                        case 3: {dcs |= (byte) 0x3; break; }
                        default: {    
                                    String s = new StringBuffer(64)
                                        .append("Cannot encode invalid message class: ")
                                        .append(messageClass)
                                        .append(".")
                                        .toString();
                                    throw new SMPPEncodingException(s);
                                 }
                    }
                    break;
                }
                // UCS2 has no place in the 0xF0 group, so a classed UCS2 message is refused rather
                // than dropping either the class or the alphabet.
                case 0x08: {
                    String s = "Cannot encode message class with UCS2 content";
                    throw new SMPPEncodingException(s);
                }
                default:
                {
                    String s = new StringBuffer(64)
                                .append("Attempt to encode with invalid DCSP: ")
                                .append(Integer.toHexString(dcs))
                                .toString();
                    throw new SMPPEncodingException(s);
                }
                
            }
        }
        return (byte) dcs;
    } 

    /**
     * Extracts the Message Class from the Data Coding Scheme of an SMPP PDU and
     * sets it in the messages Body, then strips the message class from the Data
     * Coding Scheme and returns that DCS for character set decoding.
     *
     * @param message The message to set the Message Class in
     * @param dcs The Data Coding Scheme from the SMPP PDU
     * @return The DCS without the Message Class encoded in it.
     * @throws SMPPDecodingException if the Message Class does not match the
     *         coding group.
     */
    public byte decodeSmpp33MessageClass(PropertySet message, byte dcs) 
                                            throws SMPPDecodingException 
    {
        // dcs is sign-extended, so masking with ~0xF keeps the high nibble plus the extension
        // bits. For 0xF1 this gives -16, which equals (byte) 0xF0. Any DCS outside 0xF0..0xFF is
        // returned unchanged and sets no message class.
        int codingGroup = dcs & (~0xF);
        if(codingGroup != (byte) 0xF0)
        {
            /* We aren't in coding group 1111 so there can't be a message 
             * class here
             */
            return dcs;
        }
        // The low two bits carry the class, so 0xF5 gives class 1. All four values are handled,
        // which means the default branch is never reached.
        int mc = dcs & 0x3;
        switch(mc)
        {
            case 0: message.setInt(SMSProp.MESSAGE_CLASS, 0); break;                
            case 1: message.setInt(SMSProp.MESSAGE_CLASS, 1); break;                
            case 2: message.setInt(SMSProp.MESSAGE_CLASS, 2); break;                
            case 3: message.setInt(SMSProp.MESSAGE_CLASS, 3); break;                
            default: 
                {
                    String s = new StringBuffer(64)
                               .append("Invalid message class value (")
                               .append(Integer.toHexString(mc))
                               .append(") in DCS:")
                               .append(Integer.toHexString(dcs))
                               .toString();
                    throw new SMPPDecodingException(s);
                 }
        }
        // Bits 2-3 select the alphabet, and the 0xF0 group and class bits are dropped. 0xF5
        // returns 0x04 and 0xF1 returns 0x00. 0xF8 and 0xFC are rejected.
        int newDcs = dcs & (byte) 0xC;
        switch(newDcs)
        {
            case 0x0:
            case 0x4: return (byte) newDcs;
            default: {
                String s = new StringBuffer(64)
                           .append("Invalid value GSM alphabet specifier (")
                           .append(Integer.toHexString(newDcs))
                           .append(") in DCS:")
                           .append(Integer.toHexString(dcs))
                           .toString();
                throw new SMPPDecodingException(s);
                    
            }
        }
                
    }
    
    /**
     * Decode the short message content into the message.
     * <p>Text content is stored as TEXT_CONTENT (or DELIVERY_STATUS_MESSAGE
     * for delivery reports), binary content as BINARY_CONTENT.</p>
     * @param message The container message.
     * @param shortMessage The value of shortMessage field from the SMPP pdu.
     * @param dcs The data coding byte.
     * @param esmClass The ESM_CLASS. This is used to interperate
     *                  the UDATA field. If the UDHI bit (0x40) is
     *                  set, then a UDHL value is expected.
     */
    public void decodeMessageBody(PropertySet message, byte [] shortMessage, byte dcs, byte esmClass) 
                                  throws SMPPDecodingException
    {
      if(shortMessage == null) {
            log.trace(new StringBuffer(128)
                          .append("Attempting decode null message")
                          .toString()
                );
          // A null short message leaves the message with no body and no content type.
          return;
      }
      
      // The header is stripped before the length check, so maxlen applies to the payload only,
      // without UDHL and UDH.
      if((esmClass & 0x40) != 0) {
        shortMessage = decodeUdh(message, shortMessage);
      }
      
      // The limit is 160 octets on v3.3. Otherwise it is the 65535 octets of a data_sm
      // message_payload, as encodeDataSm checks; a short_message's one-octet length stays below it.
      int maxlen = connectionContext.protocolVersion == 2 ? 160 : 65535;
      if(shortMessage.length > maxlen) {
        String s = new StringBuffer(128)
                       .append("Encoded short message length (")
                       .append(shortMessage.length)
                       .append(") exceeds the maximum (")
                       .append(maxlen)
                       .append(") for the protocol version.")
                       .toString();
        throw new SMPPDecodingException(s);
      }
      
      // The class bits are removed first so that values 0xF0..0xFF reduce to 0x00 or 0x04 before
      // the alphabet is chosen. For example, 0xF1 decodes as GSM 7-bit with MESSAGE_CLASS 1.
      dcs = decodeSmpp33MessageClass(message, dcs);
      
      boolean contentIsText = true;
      boolean useGsm7bit = false;
      String charset = null;
      if (connectionContext.protocolVersion == 2)
      {
          int gsmAlphabet = dcs & 0xc;
          switch (gsmAlphabet)
          {
            case 0x0:
              {
                useGsm7bit = true;
                break;
              }
            case 0x4:
              {
                contentIsText = false;
                break;
              }
            case 0x8:
              {
                charset = UCS2_CHARSET_NAME;
                break;
              }                
            default: 
              {
                String s = new StringBuffer(64)
                            .append("Invalid DCS value in SMPP v3.3 PDU:")
                            .append(gsmAlphabet)
                            .append(".")
                            .toString();
                throw new SMPPDecodingException(s);
              }
          }
      }
      else if (connectionContext.protocolVersion == 3)
      {
          // A mapping in dcsToIanaCharsetMap takes precedence over the built-in cases below. If a
          // preferred SMSC charset filled DCS 0, then 0x00 decodes with that charset instead of
          // GSM 7-bit.
          charset = ((String)dcsToIanaCharsetMap.get(new Integer(dcs)));
          if (charset == null || charset.length() == 0) 
          {
            switch(dcs)
            {
              case 0x0: {useGsm7bit = true; break;}
              case 0x2:
              // DCS 0x02 and 0x04 are both stored as binary content.
              case 0x4: {contentIsText = false; break;} 
              default: 
                {
                  String s = new StringBuffer(64)
                            .append("Invalid DCS value in SMPP v3.4 PDU:")
                            .append(dcs)
                            .append(".")
                            .toString();
                  throw new SMPPDecodingException(s);
                }
            }
          }
      }
      
      if (contentIsText == true) 
      {
        String textContent = null;
        try {
          if (shortMessage != null) {
            if (useGsm7bit) {
              log.trace("Attempting decode using GSM 7-bit.");
              textContent = gsmCharsetEncDec.toString(shortMessage, false);
            } else {
              log.trace(new StringBuffer(128)
                            .append("Attempting decode using ")
                            .append(charset)
                            .append(".")
                            .toString()
                  );
              textContent = new String(shortMessage, charset);
            }
          }
        }
        catch (UnsupportedEncodingException e)
        {
          String s = new StringBuffer(64)
                    .append("Failed to decode SMPP message with DCS ")
                    .append(dcs)
                    .append(".")
                    .toString();
          throw new SMPPDecodingException(s);
        }

        try
        {
            // decodeEsmClass runs before this and marks receipts as message/delivery-status, so
            // their text goes to DELIVERY_STATUS_MESSAGE. Any other text forces CONTENT_TYPE to
            // text/plain.
            if(message.containsProperty(Prop.CONTENT_TYPE)
               && message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
                if (textContent != null) {message.setString(Prop.DELIVERY_STATUS_MESSAGE, textContent);}
            } else {
                message.setString(Prop.CONTENT_TYPE, "text/plain");
                if (textContent != null) {message.setString(Prop.TEXT_CONTENT, textContent);}
            }
        } catch(PropertyNotFoundException ignored) {
            /* Ignored */
        }
      }
      else
      {
        log.trace("Decoding message body as GSM 8-bit binary.");
        
        // Store the 8 bit binary content exactly as it came from the gateway
        message.setBytes(Prop.BINARY_CONTENT, shortMessage);
        message.setString(Prop.CONTENT_TYPE, "application/x-network365-agora-gsm-binary");
      }
    }

    /**
     * Encode the message UDHI into the supplied SMPP ByteBuffer.
     * 
     * @param message The message to be encoded.
     * @param buffer The buffer into which the UDHL and UDH are to be placed.
     */
    public void encodeUdh(PropertySet message, SmppByteBuffer buffer) throws SMPPEncodingException {
      try {
          // If there is a pre-encoded UDH just go with that and ignore the rest.
          if(message.containsProperty(SMSProp.SMS_UDH_PREENCODED)) {
              byte[] udh = message.getBytes(SMSProp.SMS_UDH_PREENCODED);
              if(udh.length > 0) {
                  // UDHL counts the header bytes without itself. A 5-byte header goes out as 05
                  // followed by those 5 bytes.
                  buffer.appendByte((byte) udh.length);
                  buffer.appendBytes(udh);
              }
              // A pre-encoded header suppresses the concatenation and port elements entirely, even
              // when it is empty.
              return;
          }
          
          SmppByteBuffer udh = new SmppByteBuffer();
          // All three concatenation properties are required; if any one is absent, no
          // concatenation element is written. encodeEsmClassUDHI applies the same test so that the
          // UDHI bit and the header stay in step.
          if(    message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_REFERENCE)
                 && message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_MAXIMUM)
                 && message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_SEQUENCE)) {
              short reference = message.getShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_REFERENCE);
              short sequence = message.getShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_SEQUENCE);
              short maximum = message.getShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_MAXIMUM);
              
              // Each value is written as a single octet, so it must lie in 0..255.
              if((reference < 0) || (reference > 0xFF)) {
                  throw new SMPPEncodingException("Invalid concatenated message reference number detected.");
              }
              if((sequence < 0) || (sequence > 0xFF)) {
                  throw new SMPPEncodingException("Invalid concatenated message sequence number detected.");
              }
              if((maximum < 0) || (maximum > 0xFF)) {
                  throw new SMPPEncodingException("Invalid concatenated message maximum number of messages detected.");
              }
              // The wire order is IEI 0x00, length 3, reference, maximum, sequence. decodeUdh
              // reads the fields back in this order.
              udh.appendByte((byte) 0x00); // IEI
              udh.appendByte((byte) 0x03); // IEDL
              udh.appendByte((byte) reference);
              udh.appendByte((byte) maximum);
              udh.appendByte((byte) sequence);
          }
          
          if(    message.containsProperty(SMSProp.SMS_UDH_ORIGINATOR_PORT_ADDRESS)
                 && message.containsProperty(SMSProp.SMS_UDH_DESTINATION_PORT_ADDRESS)) {
              int destinationPort = message.getInt(SMSProp.SMS_UDH_DESTINATION_PORT_ADDRESS);
              int originatorPort = message.getInt(SMSProp.SMS_UDH_ORIGINATOR_PORT_ADDRESS);
              if((destinationPort < 0) || (destinationPort > 0xFFFF)) {
                  throw new SMPPEncodingException("Invalid destination port number detected.");
              }
              if((originatorPort < 0) || (originatorPort > 0xFFFF)) {
                  throw new SMPPEncodingException("Invalid originator port number detected.");
              }
              
              // The 8-bit element is used only when both ports fit in a byte. A single port above
              // 255 moves both ports to the 16-bit element. Example: ports 9200 and 0 give 05 04
              // 23 F0 00 00.
              boolean use16BitIEI = ((originatorPort > 0xFF) || (destinationPort > 0xFF));
              if(use16BitIEI) {
                  udh.appendByte((byte) 0x05); // IEI
                  udh.appendByte((byte) 0x04); // IEDL
                  // The destination port precedes the originator port in both forms, as decodeUdh
                  // expects.
                  udh.appendByte((byte) ((destinationPort >> 8) & 0xFF));
                  udh.appendByte((byte) (destinationPort & 0xFF));
                  udh.appendByte((byte) ((originatorPort >> 8) & 0xFF));
                  udh.appendByte((byte) (originatorPort & 0xFF));
              } else {
                  udh.appendByte((byte) 0x04); // IEI
                  udh.appendByte((byte) 0x02); // IEDL
                  udh.appendByte((byte) (destinationPort & 0xFF));
                  udh.appendByte((byte) (originatorPort & 0xFF));
              }
          }
          
          // When no element applies, nothing is written and the short message starts directly with
          // the content.
          if(udh.length() > 0) {
              // Example: a concatenation element (5 bytes) plus a 16-bit port element (6 bytes)
              // gives UDHL 11.
              buffer.appendByte((byte) (udh.length() & 0xFF)); // UDHL
              buffer.appendBytes(udh.getBytes()); // UDH
          }
      } catch(PropertyNotFoundException ignored) { /* Ignored */ }
    }
    
    /**
     * Decode the message UDHL and UDH from the supplied SMPP short message and the concatenation
     * bits of message and returns the shortMessage
     * without the UDHL and UDH info.
     * @param shortMessage The short message byte array
     * @param message The concatenation aware container message to store the
     *                  split message information
     * @return shortMessage without UDHL and UDH data.
     */
    public byte[] decodeUdh(PropertySet message, byte[] shortMessage) throws SMPPDecodingException {
      byte[] udh = new byte[0];
      try {
          SmppByteBuffer buf = new SmppByteBuffer(shortMessage);
          // The first byte of the user data is the header length (UDHL). Whatever follows the
          // header is returned as the payload. A zero length consumes only this byte and leaves
          // the rest as payload.
          int udhLen = buf.extractByte() & 0xFF;
          if(udhLen > 0) {
              udh = buf.extractBytes(udhLen);
              // The raw header is kept as SMS_UDH_PREENCODED so that encodeUdh writes it back byte
              // for byte, including elements the loop below does not interpret.
              message.setBytes(SMSProp.SMS_UDH_PREENCODED, udh);
          }
          shortMessage = buf.getBytes();
      } catch(SmppNotEnoughDataException e) {
          String s = "Not enough data decoding UDH.";
          throw new SMPPDecodingException(s, e);
      }
      
      try {
          int i = 0;
          int udLen = 0;
          for(i = 0; i < udh.length; i += udLen) {
              // Each information element is an IEI byte, a length byte, then that many data bytes.
              // A case reads the IEI and the length, and the loop then adds udLen to skip the
              // data. Example: the header 00 03 2A 02 01 gives reference 42, maximum 2 and
              // sequence 1.
              switch(udh[i++]) {
                  case 0x00: {
                      // Concatenation data is read in the order reference, maximum, sequence, the
                      // same order encodeUdh writes it.
                      udLen = udh[i++] & 0xFF;
                      message.setShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_REFERENCE, (short) (udh[i + 0] & 0xFF));
                      message.setShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_MAXIMUM, (short) (udh[i + 1] & 0xFF));
                      message.setShort(SMSProp.SMS_UDH_CONCAT_MESSAGE_SEQUENCE, (short) (udh[i + 2] & 0xFF));
                      break;
                  }
                  case 0x04: {
                      udLen = udh[i++] & 0xFF;
                      // This is the 8-bit port element: the destination byte comes first, then the
                      // originator byte.
                      message.setInt(SMSProp.SMS_UDH_DESTINATION_PORT_ADDRESS, udh[i + 0] & 0xFF);
                      message.setInt(SMSProp.SMS_UDH_ORIGINATOR_PORT_ADDRESS, udh[i + 1] & 0xFF);
                      break;
                  }                
                  case 0x05: {
                      udLen = udh[i++] & 0xFF;
                      // 16-bit ports are big-endian with the destination first. The bytes 23 F0 00
                      // 00 give destination 9200 and originator 0.
                      int dest = (((udh[i + 0] & 0xFF) << 8) | (udh[i + 1] & 0xFF));
                      int orig = (((udh[i + 2] & 0xFF) << 8) | (udh[i + 3] & 0xFF));
                      message.setInt(SMSProp.SMS_UDH_DESTINATION_PORT_ADDRESS, dest);
                      message.setInt(SMSProp.SMS_UDH_ORIGINATOR_PORT_ADDRESS, orig);
                      break;
                  }
                  default: {
                      // Unknown elements are skipped by their own length byte and stay only in the
                      // pre-encoded header.
                      udLen = udh[i++] & 0xFF;
                      // ignored IEI
                  }
              }
          }
      } catch(ArrayIndexOutOfBoundsException e) {
          // An element whose stated length runs past the end of the header shows up as an index
          // error and is reported as a decoding failure. SMS_UDH_PREENCODED has already been set
          // at that point.
          String s = "Badly constructed User Data Header.";
          throw new SMPPDecodingException(s, e);
      }
      return shortMessage;
    }
    
    /**
     * Encode a SMPP submit_sm PDU from an Agora message.
     * <p>Note: this method only encodes the message.getProperty parameters.
     * Overrides for routing and addressing must be handled by a subclass.</p>
     * @param message The message to encode.
     * @return The SMPP PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPduSubmitSm encodeSubmitSmNoRecipients(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        byte esmClass = encodeEsmClass(message, false);
        byte protocolId = encodeProtocolId(message);
        int priorityFlag = encodePriorityFlag(message);
        String scheduledDeliveryTime = encodeScheduledDeliveryTime(message);
        String validityPeriod = encodeValidityPeriod(message);
        byte registeredDelivery = encodeRegisteredDelivery(message, (byte) 0);
        int replaceIfPresentFlag = encodeReplaceIfPresentFlag(message);
        int smDefaultMessageId = encodeSmDefaultMessageId(message);

        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();

        // The limit counts UDHL, UDH and content together, because encodeMessageBody writes all
        // three into one buffer.
        int maxlen = connectionContext.protocolVersion == 2 ? 160 : 254;
        if(shortMessage.length > maxlen) {
            String s = new StringBuffer(128)
                           .append("Encoded short message length (")
                           .append(shortMessage.length)
                           .append(") exceeds the maximum (")
                           .append(maxlen)
                           .append(") for the protocol version.")
                           .toString();
            throw new SMPPEncodingException(s);
        }
        
        boolean encodeDestAddrSubunit = false;
        byte destAddrSubunit = 0;
        
        // SMPP 3.4
        boolean encodeUserMessageReference = false;
        int userMessageReference = 0;
        
        // dest_addr_subunit and user_message_reference are v3.4 parameters, so v3.3 PDUs never
        // carry them.
        if(connectionContext.protocolVersion >= 3) {
            encodeDestAddrSubunit = shouldEncodeDestAddrSubunit(message);
            if(encodeDestAddrSubunit) {
                destAddrSubunit = encodeDestAddrSubunit(message);
            }
            
            encodeUserMessageReference = shouldEncodeUserMessageReference(message);
            if(encodeUserMessageReference) {
                userMessageReference = encodeUserMessageReference(message);
            }
        }
        
        SmppPduSubmitSm submitSm = new SmppPduSubmitSm(connectionContext);
        try {
            submitSm.setServiceType(serviceType);
            // Leave the originating address intact when there is none
            if(sourceAddress != null) {
                submitSm.setSourceAddr(sourceAddress.getAddress());
                submitSm.setSourceAddrTon((byte) sourceAddress.getTON());
                submitSm.setSourceAddrNpi((byte) sourceAddress.getNPI());
            }
            submitSm.setEsmClass(esmClass);
            submitSm.setProtocolId(protocolId);
            submitSm.setPriorityFlag(priorityFlag);
            submitSm.setScheduleDeliveryTime(scheduledDeliveryTime);
            submitSm.setValidityPeriod(validityPeriod);
            submitSm.setRegisteredDelivery(registeredDelivery);
            submitSm.setReplaceIfPresentFlag(replaceIfPresentFlag);
            submitSm.setSmDefaultMessageId(smDefaultMessageId);
            submitSm.setDataCoding(dataCoding);
            submitSm.setShortMessage(encodedBody.getBytes());
            
            if (encodeDestAddrSubunit) {
                submitSm.setDestAddrSubunit(destAddrSubunit);
            }
            
            if(encodeUserMessageReference) {
                submitSm.setUserMessageReference( userMessageReference);
            }
            
            return submitSm;
        } catch (SmppProtocolException e) {
            String s = "SUBMIT_SM transcode failed. ";
            throw new SMPPEncodingException(s, e);
        }
    }

    /**
     * Encode a SMPP submit_multi PDU from an Agora message.
     * <p>Note: this method only encodes the message.getProperty parameters.
     * Overrides for routing and addressing must be handled by a subclass.</p>
     * @param message The message to encode.
     * @return The SMPP PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPduSubmitMulti encodeSubmitMultiNoRecipients(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        byte esmClass = encodeEsmClass(message, false);
        byte protocolId = encodeProtocolId(message);
        int priorityFlag = encodePriorityFlag(message);
        String scheduledDeliveryTime = encodeScheduledDeliveryTime(message);
        String validityPeriod = encodeValidityPeriod(message);
        byte registeredDelivery = encodeRegisteredDelivery(message, (byte) 0);
        int replaceIfPresentFlag = encodeReplaceIfPresentFlag(message);
        int smDefaultMessageId = encodeSmDefaultMessageId(message);

        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();

        int maxlen = connectionContext.protocolVersion == 2 ? 160 : 254;
        if(shortMessage.length > maxlen) {
            String s = new StringBuffer(128)
                           .append("Encoded short message length (")
                           .append(shortMessage.length)
                           .append(") exceeds the maximum (")
                           .append(maxlen)
                           .append(") for the protocol version.")
                           .toString();
            throw new SMPPEncodingException(s);
        }
        
        boolean encodeDestAddrSubunit = false;
        byte destAddrSubunit = 0;
        
        // SMPP 3.4
        boolean encodeUserMessageReference = false;
        int userMessageReference = 0;
        
        // As for submit_sm, the optional parameters are only set from v3.4 on.
        if(connectionContext.protocolVersion >= 3) {
            encodeDestAddrSubunit = shouldEncodeDestAddrSubunit(message);
            if(encodeDestAddrSubunit) {
                destAddrSubunit = encodeDestAddrSubunit(message);
            }
            
            encodeUserMessageReference = shouldEncodeUserMessageReference(message);
            if(encodeUserMessageReference) {
                userMessageReference = encodeUserMessageReference(message);
            }
        }
        
        SmppPduSubmitMulti submitMulti = new SmppPduSubmitMulti(connectionContext);
        try {
            submitMulti.setServiceType(serviceType);
            // Leave the originating address intact when there is none
            if(sourceAddress != null) {
                submitMulti.setSourceAddr(sourceAddress.getAddress());
                submitMulti.setSourceAddrTon((byte) sourceAddress.getTON());
                submitMulti.setSourceAddrNpi((byte) sourceAddress.getNPI());
            }
            submitMulti.setEsmClass(esmClass);
            submitMulti.setProtocolId(protocolId);
            submitMulti.setPriorityFlag(priorityFlag);
            submitMulti.setScheduleDeliveryTime(scheduledDeliveryTime);
            submitMulti.setValidityPeriod(validityPeriod);
            submitMulti.setRegisteredDelivery(registeredDelivery);
            submitMulti.setReplaceIfPresentFlag(replaceIfPresentFlag);
            submitMulti.setSmDefaultMessageId(smDefaultMessageId);
            submitMulti.setDataCoding(dataCoding);
            submitMulti.setShortMessage(encodedBody.getBytes());
            
            if (encodeDestAddrSubunit) {
                submitMulti.setDestAddrSubunit(destAddrSubunit);
            }
            
            if(encodeUserMessageReference) {
                submitMulti.setUserMessageReference( userMessageReference);
            }
            
            return submitMulti;
        } catch (SmppProtocolException e) {
            String s = "SUBMIT_MULTI transcode failed. ";
            throw new SMPPEncodingException(s, e);
        }
    }
    
    /**
     * Encode a SMPP deliver_sm PDU from an Agora message.
     * <p>Note: this method only encodes the message.getProperty parameters.
     * Overrides for routing and addressing must be handled by a subclass.</p>
     * @param message The message to encode.
     * @return The SMPP PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPduDeliverSm encodeDeliverSmNoRecipients(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        byte esmClass = encodeEsmClass(message, false);
        byte protocolId = encodeProtocolId(message);
        int priorityFlag = encodePriorityFlag(message);
        byte registeredDelivery = encodeRegisteredDelivery(message, (byte) 0);
 
        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();

        int maxlen = connectionContext.protocolVersion == 2 ? 160 : 254;
        if(shortMessage.length > maxlen) {
          String s = new StringBuffer(128)
                           .append("Encoded short message length (")
                           .append(shortMessage.length)
                           .append(") exceeds the maximum (")
                           .append(maxlen)
                           .append(") for the protocol version.")
                           .toString();
          throw new SMPPEncodingException(s);
        }
        
        SmppPduDeliverSm deliverSm = new SmppPduDeliverSm(connectionContext);
        try {
              deliverSm.setServiceType(serviceType);
              // this overrides the addresses supplied via getProperty.
              if(sourceAddress != null) {
                  deliverSm.setSourceAddr(sourceAddress.getAddress());
                  deliverSm.setSourceAddrTon((byte) sourceAddress.getTON());
                  deliverSm.setSourceAddrNpi((byte) sourceAddress.getNPI());
              }
 
              deliverSm.setEsmClass(esmClass);
              deliverSm.setProtocolId(protocolId);
              deliverSm.setPriorityFlag(priorityFlag);
              deliverSm.setRegisteredDelivery(registeredDelivery);
              deliverSm.setDataCoding(dataCoding);
              deliverSm.setShortMessage(encodedBody.getBytes());

              return deliverSm;
        } catch (SmppProtocolException e) {
              String s = "DELIVER_SM transcode failed.";
              throw new SMPPEncodingException(s);
        }


    }
    
    /**
     * Determine if the user message reference parameter should
     * be set based on the contents of the message.getProperty.
     * @param props The message.
     * @return True if the user message reference is to be encoded
     *                  based on the contents of the property set.
     */
    public final boolean shouldEncodeUserMessageReference(PropertySet props) {
      return props.containsProperty(SMPPProp.USER_MESSAGE_REFERENCE);
    }
    
    /**
     * Encode the user message reference value to use in an outgoing PDU.
     * @param props The message.
     * @return An opaque value used for correlation.
     * @see #makePaddedHexString(int)
     */
    public final int encodeUserMessageReference(PropertySet props) {
      try {
          if(!props.containsProperty(SMPPProp.USER_MESSAGE_REFERENCE)) {
              return 0;
          }
          
          // Returns 0 when the reference is absent, as in the early return above.
          return props.getInt(SMPPProp.USER_MESSAGE_REFERENCE);
      } catch(PropertyNotFoundException ignored) { }
      return 0;
    }
    
    /**
     * Decode the user message reference parameter and set the contents of the
     * message.getProperty into the provided message.
     * @param props The message.
     * @param reference The user message reference reference from the PDU.
     */
    public final void decodeUserMessageReference(PropertySet props, int reference) {
        props.setInt(SMPPProp.USER_MESSAGE_REFERENCE,  reference);
    }
    
    /**
     * Builds the v3.3 text receipt "id:.. sub:.. dlvrd:.. submit date:.. done date:.. stat:..
     * err:.. text:". sub and dlvrd are always 000, and text is always empty.
     */
    private void encodeSmpp33DeliveryReport(PropertySet recipient, SmppPduDeliverSm deliverSm) throws SMPPEncodingException {
    /*
    The short message data for the delivery receipt have the following format:
    id:<sm_id> sub:<number> dlvrd:<number> submit date:<date> done date:<
    date> stat:<stat> err:<err> text:<text>
    */

      String id = "0000000000";
      String sub = "000";
      String dlvrd = "000";
      String submitDate = "";
      String doneDate = "";
      String stat = "";
      String err = "000";
      String text = "";

      try {
        if(recipient.containsProperty(SMPPProp.USER_MESSAGE_REFERENCE)) {
            int umr = recipient.getInt(SMPPProp.USER_MESSAGE_REFERENCE);
            // The id is the UMR as 10 zero-padded decimal digits, the form
            // decodeDeliveryReportBody requires. Without a UMR it stays as ten zeros.
            id = makePaddedDecimalString( umr ) ;
        } else {
            log.info(new StringBuffer(128)
                        .append("No user message reference. Encoding deliverSm ")
                        .append("without mathcing message ID. Report may be ")
                        .append("me ambiguous for receiving ESME")
                        .toString());
        }

        // The formatter is shared by every session's thread, so its use is serialised.
        synchronized (receiptDateFormatter) {
          if (recipient.containsProperty(Prop.MESSAGE_SENT_TIMESTAMP)) {
            // Dates are formatted as yyMMddHHmm in GMT. A missing timestamp falls back to the
            // current time.
            submitDate = SMPPMessageTranscoder.receiptDateFormatter.format(recipient.getDate(Prop.MESSAGE_SENT_TIMESTAMP));
          } else {
            submitDate = SMPPMessageTranscoder.receiptDateFormatter.format(new Date());
          }

          if(recipient.containsProperty(Prop.DELIVERY_STATUS_TIMESTAMP)) {
            doneDate = SMPPMessageTranscoder.receiptDateFormatter.format(recipient.getDate(Prop.DELIVERY_STATUS_TIMESTAMP));
          } else {
            doneDate = SMPPMessageTranscoder.receiptDateFormatter.format(new Date());
          }
        }

        // DELIVERY_STATUS is required here. Its absence raises PropertyNotFoundException, which is
        // reported below as a missing property.
        int deliveryStatus = recipient.getInt(Prop.DELIVERY_STATUS);
        switch(deliveryStatus) {
            case 0: {
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.DELIVRD;
                break;
            }
            case 1: {
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.UNKNOWN;
                break;
            }
            case 2: {
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.UNDELIV;
                break;
            }
            case 3: {
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.ACCEPTD;
                break;
            }
            case 4: {
                // Status 4 produces the same DELIVRD text as status 0.
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.DELIVRD;
                break;
            }
            case 5: {
                stat = SMPPMessageTranscoder.ReceiptAttribute.Stat.EXPIRED;
                break;
            }
            case 6: {
                stat = "REJECTD";
                break;
            }
            default : {
                String s = new StringBuffer(128)
                    .append("Recipient has unknown delivery status: ")
                    .append(deliveryStatus)
                    .toString();
                throw new SMPPEncodingException(s);
            }
        }

        if(recipient.containsProperty(Prop.DELIVERY_STATUS_REASON_CODE)) {
          int reason =  recipient.getInt(Prop.DELIVERY_STATUS_REASON_CODE);
          // err holds 3 digits, so any reason above 10^3 - 1 = 999 is refused.
          if (reason > (Math.pow((double)10, (double)SMPPMessageTranscoder.ReceiptAttribute.ERR_LENGTH) - 1.0))
          {
             String s = new StringBuffer(128)
                            .append("Can't encode reason code [")
                            .append(reason)
                            .append("] to SMPP v3.3 delivery report body.")
                            .toString();
             throw new SMPPEncodingException(s);           
          }           
          StringBuffer b = new StringBuffer(16);
          // The reason is zero-padded to 3 digits, so 7 becomes "007" and 42 becomes "042".
          if (reason < 10)
          {
              b.append("00");
              b.append(Integer.toString(reason));
          }
          else if (reason < 100)
          {
              b.append("0");                
              b.append(Integer.toString(reason));
          }
          else
          {
              b.append(Integer.toString(reason));
          }
          err = b.toString();
        }
      } catch(PropertyNotFoundException e) {
          String s = new StringBuffer(128)
                         .append("Failed to find required properties when building ")
                         .append("SMPP v3.3 delivery report body. ")
                         .append(e.toString())
                         .toString();
          throw new SMPPEncodingException(s, e);
      }
      
      String s = new StringBuffer(128)
                  .append(SMPPMessageTranscoder.ReceiptAttribute.ID)
                  .append(id)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.SUB)
                  .append(sub)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.DLVRD)
                  .append(dlvrd)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.SUBMIT_DATE)
                  .append(submitDate)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.DONE_DATE)
                  .append(doneDate)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.STAT)
                  .append(stat)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.ERR)
                  .append(err)
                  .append(" ")
                  .append(SMPPMessageTranscoder.ReceiptAttribute.TEXT)
                  .append(text)
                  .toString();
      try {
          // The receipt is always GSM 7-bit with DCS 0x00, whatever preferred charset is
          // configured.
          deliverSm.setShortMessage(gsmCharsetEncDec.toBytes(s));
          deliverSm.setDataCoding((byte)0x00);
      } catch(SmppProtocolException e) {
          s = new StringBuffer(128)
                  .append("Failed to encode SMPP v3.3 delivery report body. ")
                  .append(e.toString())
                  .toString();
          throw new SMPPEncodingException(s, e);
      }
    }

    /**
     * Encode the aspects of a delivery report which are not within the 
     * short message body.
     * @param recipient The recipient.
     * @param deliverSm The PDU to encode the data into.
     * @see #encodeSmpp33DeliveryReport(PropertySet, SmppPduDeliverSm)
     * @exception SMPPEncodingException Thrown if a required property is missing.
     */
    private void encodeSmpp34DeliveryReport(PropertySet recipient, SmppPduDeliverSm deliverSm) throws SMPPEncodingException {
      try {
          // The status is checked up front because encodeMessageState would otherwise silently
          // produce 0.
          if(!recipient.containsProperty(Prop.DELIVERY_STATUS)) {
              String s = "Missing delivery status for delivery report.";
              throw new SMPPEncodingException(s);
          }
          
          deliverSm.setMessageState(encodeMessageState(recipient));
          if(recipient.containsProperty(SMPPProp.USER_MESSAGE_REFERENCE)) {
              int umr = encodeUserMessageReference(recipient);
              deliverSm.setUserMessageReference(umr);
              // receipted_message_id is the UMR as 8 hex digits, so 255 becomes "000000FF".
              // decodeDeliveryReportBody derives the same form from a v3.3 decimal id.
              deliverSm.setReceiptedMessageId(SMPPMessageTranscoder.makePaddedHexString(umr));
          } else {
              log.info(new StringBuffer(256)
                            .append("Generating MC delivery report for ESME ")
                            .append("without user message reference. Unable ")
                            .append("to synthesize original message ID. Report ")
                            .append("may be ambiguous for receiving ESME.")
                            .toString()
                      );
          }
          if(recipient.containsProperty(Prop.DELIVERY_STATUS_REASON_CODE)) {
              deliverSm.setNetworkErrorCode(encodeNetworkErrorCode(recipient));
          }
      } catch(SmppProtocolException e) {
          String s = new StringBuffer(128)
                         .append("Failed to encode SMPP v3.4 delivery report. ")
                         .append(e.toString())
                         .toString();
          throw new SMPPEncodingException(s, e);
      }
    }

    /**
     * Encode the delivery report to a list of SMPP deliver_sm PDUs.
     * @param message A message containing a separate delivery status
     *                  property for each status report inside a message.
     *                  Destination address properties must be ONLY Shortcode or TP addresses.
     * @return The SMPP PDUs for each delivery status entry in the message.
     * @exception SMPPEncodingException If a TO or FROM
     *                  address cannot be determined, or a required property
     *                  is missing from the incoming delivery report.
     */
    public final SmppPduDeliverSm[] encodeDeliverSmDeliveryReport(Message message) throws SMPPEncodingException {
      boolean encodeReportInParams = false;
      if(connectionContext.protocolVersion > 2){
          // v3.3 carries the receipt in the text body, while v3.4 and later carry it in PDU
          // parameters.
          encodeReportInParams = true;
      }
      
      // Encoded with smscToEsme set so that a message/delivery-status content type sets the
      // receipt bit: 0x01 on v3.3, 0x04 on v3.4.
      byte esmClass = encodeEsmClass(message, true);
      
      SMSAddress[] destinationAddress = encodeDestinationAddresses(message);
      if(destinationAddress.length == 0) {
          String s = "No suitable TO address in outbound delivery report.";
          throw new SMPPEncodingException(s);
      }
      // Every report produced goes to the first TO address.
      String destinationMsisdn = destinationAddress[0].getAddress();
      byte destinationTon = (byte) destinationAddress[0].getTON();
      byte destinationNpi = (byte) destinationAddress[0].getNPI();

      PropertySet[] recipients = new PropertySet[0];      
      if(message.containsProperty(Prop.DELIVERY_STATUS_RECIPIENTS)) {          
          try
          {
              recipients = message.getPropertySetArrayReadOnly(Prop.DELIVERY_STATUS_RECIPIENTS);
          }
          catch (PropertyNotFoundException ignored)
          {/* Handled below */}
      }
      if(recipients.length == 0) {
          String s = "No status recipients in outbound delivery report.";
          throw new SMPPEncodingException(s);
      }
      
      ArrayList pduList = new ArrayList(recipients.length);
      // One deliver_sm is produced per status recipient, and that recipient's address becomes the
      // source. Recipients without a usable address are skipped silently.
      for(int i = 0; i < recipients.length; i++) {
          SMSAddress smsAddress = SmppUtils.extractAddress(recipients[i]);
          if(smsAddress != null) {
              try {
                  SmppPduDeliverSm deliverSm = new SmppPduDeliverSm(connectionContext);
                  deliverSm.setEsmClass(esmClass);
                  deliverSm.setSourceAddr(smsAddress.getAddress());
                  deliverSm.setSourceAddrTon((byte) smsAddress.getTON());
                  deliverSm.setSourceAddrNpi((byte) smsAddress.getNPI());
                  deliverSm.setDestinationAddr(destinationMsisdn);
                  deliverSm.setDestAddrTon(destinationTon);
                  deliverSm.setDestAddrNpi(destinationNpi);

                  if(encodeReportInParams) {
                      encodeSmpp34DeliveryReport(recipients[i], deliverSm);
                  } else {
                      encodeSmpp33DeliveryReport(recipients[i], deliverSm);
                  }
                  pduList.add(deliverSm);
              } catch (SMPPException e) {
                  // A recipient that fails to encode is logged and left out, so the returned array
                  // can be shorter than the recipient list, or empty.
                  String s = new StringBuffer(128)
                                 .append("Failed to encode delivery report from [")
                                 .append(smsAddress.getAddress())
                                 .append("] for ESME at address [")
                                 .append(destinationMsisdn)
                                 .append("]. Report discarded.")
                                 .append(e.toString())
                                 .toString();
                  log.info(s);
              }
          }
      }
      
      SmppPduDeliverSm[] pdus = new SmppPduDeliverSm[pduList.size()];
      pdus = (SmppPduDeliverSm[]) pduList.toArray(pdus);
      return pdus;
    }
    
    /**
     * Generate a SMPP data_sm PDU from the agora message.
     * <p>Note: this method only encodes the message.getProperty parameters.
     * Overrides for routing and addressing must be handled by a subclass.</p>
     * @param message The message to encode.
     * @return The SMPP PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPduDataSm encodeDataSm(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        byte esmClass = encodeEsmClass(message, false);

        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();
        
        // message_payload has a 16-bit length, so 65535 octets is the limit on every version.
        int maxlen = 65535;
        if(shortMessage.length > maxlen) {
          String s = new StringBuffer(128)
                           .append("Encoded short message length (")
                           .append(shortMessage.length)
                           .append(") exceeds the maximum (")
                           .append(maxlen)
                           .append(") for the protocol version.")
                           .toString();
          throw new SMPPEncodingException(s);
        }
        
        boolean encodeDestAddrSubunit = false;
        byte destAddrSubunit = 0;
        
        if(connectionContext.protocolVersion >= 3) {
            encodeDestAddrSubunit = shouldEncodeDestAddrSubunit(message);
            if(encodeDestAddrSubunit) {
                destAddrSubunit = encodeDestAddrSubunit(message);
            }
        }
        
        SmppPduDataSm dataSm = new SmppPduDataSm(connectionContext);
        try {
              dataSm.setServiceType(serviceType);
              // this overrides the addresses supplied via getProperty.
              if(sourceAddress != null) {
                  dataSm.setSourceAddr(sourceAddress.getAddress());
                  dataSm.setSourceAddrTon((byte) sourceAddress.getTON());
                  dataSm.setSourceAddrNpi((byte) sourceAddress.getNPI());
              }
 
              dataSm.setEsmClass(esmClass);
              dataSm.setDataCoding(dataCoding);
              dataSm.setMessagePayload(encodedBody.getBytes());
              
              if (encodeDestAddrSubunit) {
                  dataSm.setDestAddrSubunit(destAddrSubunit);
              }
              
              return dataSm;
        } catch (SmppProtocolException e) {
              String s = "DELIVER_SM transcode failed.";
              throw new SMPPEncodingException(s);
        }

    }
    
    /**
     * Generate a SMPP submit PDU from the agora message.
     * <p>This method will generate a SUBMIT_SM or SUBMIT_MULTI PDU, depending
     * on the number of recipients contained in the outgoing message.</p>
     * @param message The message to encode.
     * @return The SMPP PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPdu encodeSubmit(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        SMSAddress[] destinationAddresses = encodeDestinationAddresses(message);
        byte esmClass = encodeEsmClass(message, false);
        byte protocolId = encodeProtocolId(message);
        int priorityFlag = encodePriorityFlag(message);
        String scheduledDeliveryTime = encodeScheduledDeliveryTime(message);
        String validityPeriod = encodeValidityPeriod(message);
        byte registeredDelivery = encodeRegisteredDelivery(message, (byte) 0);
        int replaceIfPresentFlag = encodeReplaceIfPresentFlag(message);
        int smDefaultMessageId = encodeSmDefaultMessageId(message);

        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();

        int maxlen = connectionContext.protocolVersion == 2 ? 160 : 254;
        if(shortMessage.length > maxlen) {
            String s = new StringBuffer(128)
                           .append("Encoded short message length (")
                           .append(shortMessage.length)
                           .append(") exceeds the maximum (")
                           .append(maxlen)
                           .append(") for the protocol version.")
                           .toString();
            throw new SMPPEncodingException(s);
        }

        boolean encodeDestAddrSubunit = false;
        byte destAddrSubunit = 0;
        
        if(connectionContext.protocolVersion >= 3) {
            encodeDestAddrSubunit = shouldEncodeDestAddrSubunit(message);
            if(encodeDestAddrSubunit) {
                destAddrSubunit = encodeDestAddrSubunit(message);
            }
        }
 
        SmppPduRequest request = null;
        try {
              // One recipient gives submit_sm and more give submit_multi.
              // encodeDestinationAddresses never returns an empty array.
              if(destinationAddresses.length == 1) {
                  SmppPduSubmitSm submitSm = new SmppPduSubmitSm(connectionContext);
                  submitSm.setServiceType(serviceType);
                  // Support leaving the source address in tact with a null override.
                  if(sourceAddress != null) {
                      submitSm.setSourceAddr(sourceAddress.getAddress());
                      submitSm.setSourceAddrTon((byte) sourceAddress.getTON());
                      submitSm.setSourceAddrNpi((byte) sourceAddress.getNPI());
                  }
                  submitSm.setDestinationAddr(destinationAddresses[0].getAddress());
                  submitSm.setDestAddrTon((byte) destinationAddresses[0].getTON());
                  submitSm.setDestAddrNpi((byte) destinationAddresses[0].getNPI());
                  submitSm.setEsmClass(esmClass);
                  submitSm.setProtocolId(protocolId);
                  submitSm.setPriorityFlag(priorityFlag);
                  submitSm.setScheduleDeliveryTime(scheduledDeliveryTime);
                  submitSm.setValidityPeriod(validityPeriod);
                  submitSm.setRegisteredDelivery(registeredDelivery);
                  submitSm.setReplaceIfPresentFlag(replaceIfPresentFlag);
                  submitSm.setSmDefaultMessageId(smDefaultMessageId);
                  submitSm.setDataCoding(dataCoding);
                  submitSm.setShortMessage(shortMessage);
                  if (encodeDestAddrSubunit) {
                      submitSm.setDestAddrSubunit(destAddrSubunit);
                  }
                  
                  request = submitSm;
              } else {
                  SmppPduSubmitMulti submitMulti = new SmppPduSubmitMulti(connectionContext);
                  submitMulti.setServiceType(serviceType);
                  // Support leaving the source address in tact with a null override.
                  if(sourceAddress != null) {
                      submitMulti.setSourceAddr(sourceAddress.getAddress());
                      submitMulti.setSourceAddrTon((byte) sourceAddress.getTON());
                      submitMulti.setSourceAddrNpi((byte) sourceAddress.getNPI());
                  }
                  for(int i = 0; i < destinationAddresses.length; i++) {
                      submitMulti.addDestAddr((byte) destinationAddresses[i].getTON(),
                                              (byte) destinationAddresses[i].getNPI(),
                                              destinationAddresses[i].getAddress());
                  }
                  submitMulti.setEsmClass(esmClass);
                  submitMulti.setProtocolId(protocolId);
                  submitMulti.setPriorityFlag(priorityFlag);
                  submitMulti.setScheduleDeliveryTime(scheduledDeliveryTime);
                  submitMulti.setValidityPeriod(validityPeriod);
                  submitMulti.setRegisteredDelivery(registeredDelivery);
                  submitMulti.setReplaceIfPresentFlag(replaceIfPresentFlag);
                  submitMulti.setSmDefaultMessageId(smDefaultMessageId);
                  submitMulti.setDataCoding(dataCoding);
                  submitMulti.setShortMessage(shortMessage);
                  if (encodeDestAddrSubunit) {
                      submitMulti.setDestAddrSubunit(destAddrSubunit);
                  }
                  
                  request = submitMulti;
              }

          return request;
        } catch (SmppProtocolException e) {
              String s = "Failed to correctly encoded SUBMIT_* request PDU.";
              throw new SMPPEncodingException(s, e);
        }
    }
    
    /**
     * Generate a SMPP deliver PDU from the agora message.
     * <p>This method will generate a DELIVER_SM PDU addressed to the first
     * recipient of the message.</p>
     * @param message The message to encode.
     * @return The DELIVER_SM PDU.
     * @exception SMPPEncodingException If the message cannot
     *                  be encoded correctly.
     */
    public final SmppPdu encodeDeliver(Message message) throws SMPPEncodingException {
        String serviceType = encodeServiceType(message);
        SMSAddress sourceAddress = encodeSourceAddress(message);
        SMSAddress[] destinationAddresses = encodeDestinationAddresses(message);
        byte esmClass = encodeEsmClass(message, false);
        byte protocolId = encodeProtocolId(message);
        int priorityFlag = encodePriorityFlag(message);
        byte registeredDelivery = encodeRegisteredDelivery(message, (byte) 0);

        SmppByteBuffer encodedBody = new SmppByteBuffer();
        byte dataCoding = encodeMessageBody(message, encodedBody);
        byte[] shortMessage = encodedBody.getBytes();
        int maxlen = connectionContext.protocolVersion == 2 ? 160 : 254;
        if(shortMessage.length > maxlen) {
          String s = new StringBuffer(128)
                         .append("Encoded short message length (")
                         .append(shortMessage.length)
                         .append(") exceeds the maximum (")
                         .append(maxlen)
                         .append(") for the protocol version.")
                         .toString();
          throw new SMPPEncodingException(s);
        }
 
        SmppPduDeliverSm deliverSm = new SmppPduDeliverSm(connectionContext);
        try {
              deliverSm.setServiceType(serviceType);
              // Support leaving the source address in tact with a null override.
              if(sourceAddress != null) {
                  deliverSm.setSourceAddr(sourceAddress.getAddress());
                  deliverSm.setSourceAddrTon((byte) sourceAddress.getTON());
                  deliverSm.setSourceAddrNpi((byte) sourceAddress.getNPI());
              }
              // Only the first recipient is encoded; further TO entries are ignored.
              deliverSm.setDestinationAddr(destinationAddresses[0].getAddress());
              deliverSm.setDestAddrTon((byte) destinationAddresses[0].getTON());
              deliverSm.setDestAddrNpi((byte) destinationAddresses[0].getNPI());
              deliverSm.setEsmClass(esmClass);
              deliverSm.setProtocolId(protocolId);
              deliverSm.setPriorityFlag(priorityFlag);
              deliverSm.setRegisteredDelivery(registeredDelivery);
              deliverSm.setDataCoding(dataCoding);
              deliverSm.setShortMessage(shortMessage);

          return deliverSm;
        } catch (SmppProtocolException e) {
              String s = "Failed to correctly encoded SUBMIT_* request PDU.";
              throw new SMPPEncodingException(s, e);
        }

    }

    // --------------------------------------------------------------------------//
    // Decoding routines used by the connector
    // --------------------------------------------------------------------------//

    /**
     * Utility routine for use UMR field or default msg ID.
     * @param message The Agora message.
     * @param submitSm The SUBMIT_SM pdu.
     */
    private void decodeUserMessageReference(Message message, SmppPduSubmitSm submitSm) {
        int userMessageReference = 0;
        try {
            if(submitSm.isPresentUserMessageReference()) {
                userMessageReference = submitSm.getUserMessageReference();
            } else {
                String msgId = message.getString(Prop.MESSAGE_ID);
                // Without a UMR parameter, the last four characters of MESSAGE_ID are read as hex,
                // so an id ending "00FF" gives 255 and the value never exceeds 0xFFFF. A missing
                // id or a non-hex tail leaves 0.
                userMessageReference = Integer.parseInt(msgId.substring(msgId.length() - 4), 16);
            }
        } catch(PropertyNotFoundException ignored) {
            /* Ignored */
        } catch(NumberFormatException ignored) {
            /* Ignored */
        }
        message.setInt(SMPPProp.USER_MESSAGE_REFERENCE, userMessageReference);
    }

    /**
     * Utility routine for use UMR field or default msg ID.
     * @param message The Agora message.
     * @param submitMulti The SUBMIT_MULTI pdu.
     */
    private void decodeUserMessageReference(Message message, SmppPduSubmitMulti submitMulti) {
        int userMessageReference = 0;
        try {
            if(submitMulti.isPresentUserMessageReference()) {
                userMessageReference = submitMulti.getUserMessageReference();
            } else {
                String msgId = message.getString(Prop.MESSAGE_ID);
                userMessageReference = Integer.parseInt(msgId.substring(msgId.length() - 4), 16);
            }
        } catch(PropertyNotFoundException ignored) {
            /* Ignored */
        } catch(NumberFormatException ignored) {
            /* Ignored */
        } 
        message.setInt(SMPPProp.USER_MESSAGE_REFERENCE, userMessageReference);
    }

    /**
     * Convert a SUBMIT_SM PDU to a Message.
     * @param submitSm The PDU to convert to a message.
     * @exception SMPPDecodingException If the
     *                  PDU cannot be decoded correctly.
     */
    public final Message decodeSubmitSm(SmppPduSubmitSm submitSm) throws SMPPDecodingException  {
        Message message = MessageFactory.createMessage();
        decodeUserMessageReference(message, submitSm);
        decodeServiceType(message, submitSm.getServiceType());
        decodeSourceAddress(message, submitSm.getSourceAddr(), submitSm.getSourceAddrTon(), submitSm.getSourceAddrNpi());
        decodeDestinationAddress(message, submitSm.getDestinationAddr(), submitSm.getDestAddrTon(), submitSm.getDestAddrNpi());
        decodeProtocolId(message, submitSm.getProtocolId());
        decodePriorityFlag(message, submitSm.getPriorityFlag());
        decodeScheduledDeliveryTime(message, submitSm.getScheduleDeliveryTime());
        decodeValidityPeriod(message, submitSm.getValidityPeriod());
        decodeRegisteredDelivery(message, submitSm.getRegisteredDelivery());
        decodeReplaceIfPresentFlag(message, submitSm.getReplaceIfPresentFlag());
        decodeSmDefaultMessageId(message, submitSm.getSmDefaultMessageId());
        byte[] shortMessage = submitSm.getShortMessage();
        // The ESM class is decoded before the body. With smscToEsme false it never marks a
        // receipt, so the body always lands in TEXT_CONTENT or BINARY_CONTENT.
        decodeEsmClass(message, false, submitSm.getEsmClass());
        byte dataCoding = submitSm.getDataCoding();
        byte esmClass = submitSm.getEsmClass();
        decodeMessageBody(message, shortMessage, dataCoding, esmClass);
        
        if (submitSm.isPresentDestAddrSubunit()) {
            // dest_addr_subunit is applied after the body so that its MESSAGE_CLASS overrides one
            // taken from a v3.3 DCS.
            decodeDestAddrSubunit(message, (byte) submitSm.getDestAddrSubunit());
        }
        
        return message;
    }

    /**
     * Convert a SUBMIT_MULTI PDU to a Message.
     * @param submitMulti The PDU to convert to a message.
     * @exception SMPPDecodingException If the
     *                  PDU cannot be decoded correctly.
     */
    public final Message decodeSubmitMulti(SmppPduSubmitMulti submitMulti) throws SMPPDecodingException {
        Message message = MessageFactory.createMessage();
        decodeUserMessageReference(message, submitMulti);
        decodeServiceType(message, submitMulti.getServiceType());
        decodeSourceAddress(message, submitMulti.getSourceAddr(), submitMulti.getSourceAddrTon(), submitMulti.getSourceAddrNpi());
        decodeDestinationAddresses(message, submitMulti);
        decodeProtocolId(message, submitMulti.getProtocolId());
        decodePriorityFlag(message, submitMulti.getPriorityFlag());
        decodeScheduledDeliveryTime(message, submitMulti.getScheduleDeliveryTime());
        decodeValidityPeriod(message, submitMulti.getValidityPeriod());
        decodeRegisteredDelivery(message, submitMulti.getRegisteredDelivery());
        decodeReplaceIfPresentFlag(message, submitMulti.getReplaceIfPresentFlag());
        decodeSmDefaultMessageId(message, submitMulti.getSmDefaultMessageId());
        byte[] shortMessage = submitMulti.getShortMessage();
        decodeEsmClass(message, false, submitMulti.getEsmClass());
        byte dataCoding = submitMulti.getDataCoding();
        byte esmClass = submitMulti.getEsmClass();
        decodeMessageBody(message, shortMessage, dataCoding, esmClass);
        
        if (submitMulti.isPresentDestAddrSubunit()) {
            // As in decodeSubmitSm, this runs after the body so that the subunit class takes
            // precedence over the DCS class.
            decodeDestAddrSubunit(message, (byte) submitMulti.getDestAddrSubunit());
        }
        
        return message;
    }

    /**
     * Convert a DELIVER_SM PDU to an Agora Message.
     * <p>Delivery reports are decoded as such, anything else as a
     * regular message.</p>
     * @param deliverSm The PDU to convert to a message.
     * @exception SMPPDecodingException If the
     *                  PDU cannot be decoded correctly.
     */
    public final Message decodeDeliverSm(SmppPduDeliverSm deliverSm) throws SMPPDecodingException {
        Message message = MessageFactory.createMessage();
        
        // Handle some of the ESM class
        byte esmClass = deliverSm.getEsmClass();
        // The ESM class is decoded first because it alone decides whether this is a receipt. A
        // receipt returns without service type, protocol id, priority or registered delivery being
        // decoded.
        decodeEsmClass(message, true, esmClass);

        if(message.containsProperty(Prop.CONTENT_TYPE)) {
            try {
                if(message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
                    decodeDeliveryReport(message, deliverSm);
                    return message; 
                }
            } catch(PropertyNotFoundException ignored) {
                /* Ignored */
            }
        }
        
        // Not a delivery report - carry on as usual
        decodeServiceType(message, deliverSm.getServiceType());
        decodeSourceAddress(message, deliverSm.getSourceAddr(), deliverSm.getSourceAddrTon(), deliverSm.getSourceAddrNpi());
        decodeDestinationAddress(message, deliverSm.getDestinationAddr(), deliverSm.getDestAddrTon(), deliverSm.getDestAddrNpi());
        decodeProtocolId(message, deliverSm.getProtocolId());
        decodePriorityFlag(message, deliverSm.getPriorityFlag());
        decodeRegisteredDelivery(message, deliverSm.getRegisteredDelivery());
        byte[] shortMessage = deliverSm.getShortMessage();
        byte dataCoding = deliverSm.getDataCoding();
        decodeMessageBody(message, shortMessage, dataCoding, esmClass);

        return message;
    }
    
    /**
     * Convert a DATA_SM PDU to a Message.
     * @param dataSm The <code>data_sm</code> pdu to convert.
     * @return The message.
     * @exception SMPPDecodingException If the PDU is malformed.
     */
    public final Message decodeDataSm(SmppPduDataSm dataSm) throws SMPPDecodingException {
      Message message = MessageFactory.createMessage();
      
      // Handle some of the ESM class
      byte esmClass = dataSm.getEsmClass();
      decodeEsmClass(message, true, esmClass);

      if(message.containsProperty(Prop.CONTENT_TYPE)) {
          try {
              if(message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
                  decodeDeliveryReport(message, dataSm);
                  return message; 
              }
          } catch(PropertyNotFoundException ignored) {
              /* Ignored */
          }
      }
      
      // Not a delivery report - carry on as usual
      decodeServiceType(message, dataSm.getServiceType());
      decodeSourceAddress(message, dataSm.getSourceAddr(), dataSm.getSourceAddrTon(), dataSm.getSourceAddrNpi());
      decodeDestinationAddress(message, dataSm.getDestinationAddr(), dataSm.getDestAddrTon(), dataSm.getDestAddrNpi());
      decodeRegisteredDelivery(message, dataSm.getRegisteredDelivery());
      // This reapplies the v3.4 ESM reading on the data_sm path, whatever protocolVersion
      // decodeEsmClass used above.
      decodeEsmFor34(message, esmClass, true);
      byte[] shortMessage = dataSm.getMessagePayload();
      byte dataCoding = dataSm.getDataCoding();
      decodeMessageBody(message, shortMessage, dataCoding, esmClass);
      
      return message;
    }

    
    /**
     * Generate a user friendly correlation id from the constituent
     * parts.
     * @param originator The originating MSISDN.
     * @param recipient The recipient.
     * @param smppMessageID The container specific message ID.
     * @return A correlation ID consisting of both originator and recipient details.
     */
    public static String makeCorrelationID(String originator, String recipient, String smppMessageID) {
      // Example: originator "111", recipient "222" and id "000000FF" give "SMPP:111:222:000000FF".
      return new StringBuffer(128)
          .append("SMPP:")
          .append(originator)
          .append(':')
          .append(recipient)
          .append(':')
          .append(smppMessageID)
          .toString();
    }

    /**
     * Format an ESME date in the form<ul>
     * <li>YYMMDDhhmmsst00+</li>
     * </ul>
     * @param d The date to encode.
     * @return The SMPP-spec date as a string.
     */
    public final String encodeDate(Date d) {
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTime(d);
      StringBuffer sb =  new StringBuffer(128);
      synchronized (regularDateFormatter) {
        sb.append(SMPPMessageTranscoder.regularDateFormatter.format(d));
      }
      // Only the tenths digit of the milliseconds is kept, so 456 ms encodes as 4.
      long tensOfSeconds = calendar.get(Calendar.MILLISECOND) / 100;
      sb.append(tensOfSeconds);
      // The date part is formatted in GMT, which is why the quarter-hour offset is always 00 with
      // '+'. decodeDate then applies no shift to it.
      sb.append("00+"); // Always 0 offset from GMT
      return sb.toString(); 
    }
    
    /**
     * Decode an SMPP absolute time string.
     * @param s The SMPP time string.
     * @return The decoded date.
     * @exception SMPPDecodingException If the date is not in a 
     *                  correct format for an ESME.
     */
    public final Date decodeDate(String s) throws SMPPDecodingException {
        try {
            // Expected layout: 12 characters yyMMddHHmmss, one tenths-of-second digit, two
            // quarter-hour digits, then 'R', '+' or '-', such as the date followed by "408+".
            // Parsing with a ParsePosition returns null on a bad prefix instead of throwing. The
            // null then fails on getTime and is turned into a decoding error by the catch below.
            Date d;
            synchronized (regularDateFormatter) {
              d = regularDateFormatter.parse(s.substring(0, REGULAR_DATE_FORMAT.length()),
                                             new ParsePosition(0));
            }
            long dMillis = d.getTime();
            int tensOfSeconds = Integer.parseInt(s.substring(REGULAR_DATE_FORMAT.length(), REGULAR_DATE_FORMAT.length() + 1));
            // There is a single tenths digit, so the digit 4 adds 400 ms.
            long tensOfSecondsMillis = tensOfSeconds * 100;
            // The two digits count 15-minute steps, and 48 steps are 12 hours.
            int timezoneShiftAbs = Integer.parseInt(s.substring(REGULAR_DATE_FORMAT.length() + 1, REGULAR_DATE_FORMAT.length() + 3));
            
            // (4 digits per hour) or (15 minutes periods)
            if (timezoneShiftAbs < 0 || timezoneShiftAbs > 48) {
                throw new SMPPDecodingException(
                        "Invalid timestamp format. Time zone shift should be in the interval of 0 to 48.");
            }
            
            long timezoneShiftAbsMillis = 0;
            
            // Only the final character is inspected. The shift digits are still parsed and
            // range-checked for 'R', then ignored.
            if (s.endsWith(TimestampType.DEFAULT_TIMEZONE)) {
                // Time is relative to smsc default timezone, we will assume GMT
                timezoneShiftAbsMillis = 0;
                
            } else if (s.endsWith(TimestampType.NEGATIVE_TIMEZONE)) {
                // Time is relative to GMT -  
                timezoneShiftAbsMillis = (timezoneShiftAbs * 15 * 1000 * 60) * -1;
                
            } else if (s.endsWith(TimestampType.POSITIVE_TIMEZONE)) {
                // Time is relative to GMT +
                timezoneShiftAbsMillis = (timezoneShiftAbs * 15 * 1000 * 60);
            } else {
                throw new SMPPDecodingException(
                        "Invalid timestamp format. Timestamp should end with +, - or R scharacters."
                );
            }
            
            dMillis += tensOfSecondsMillis;
            // The digits are local time, so a time ahead of GMT ('+') is brought back by its shift.
            dMillis -= timezoneShiftAbsMillis;
        
            d.setTime(dMillis);
            
            return d;
            
        } catch(Throwable th) {
            // Every failure ends here and is rethrown as one SMPPDecodingException, with the cause
            // only in the message text. This includes the range and suffix checks above, a string
            // shorter than 16 characters and non-digit fields.
            throw new SMPPDecodingException(new StringBuffer()
                .append("Problems decoding the timestamp. Exception: [")
                .append(th)
                .append("].")
                .toString()
            );
        }
    }
    
    private final Date decodeReceiptDate(String s) {
      synchronized (receiptDateFormatter) {
        return receiptDateFormatter.parse(s, new ParsePosition(0));
      }
    }
    
    /**
     * Generate a padded decimal string for the UMR value.
     * @param value The user message reference messageID value.
     * @see #decodeSubmitSm(SmppPduSubmitSm)
     * @see #encodeUserMessageReference(PropertySet)
     */
    public static String makePaddedDecimalString( int value ) {
        // 10 digits, zero padded
        char[] digits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        char[] umrCh =new char[] { '0', '0' ,'0', '0', '0', '0', '0', '0', '0', '0' } ;
         
        // fill it already inverted
        for (int i=9; i>=0;i--){
        	// Digits are filled from the right, so 42 gives "0000000042". Ten digits hold any
        	// non-negative int up to 2147483647.
        	umrCh[i]=digits[value%10];
        	value=value / 10;
         }
 
        String id = new StringBuffer(16).append(umrCh).toString();
        return id;
    }

    /**
     * Generate a padded hexadecimal string for the UMR value.
     * @param value The user message reference messageID value.
     * @see #decodeSubmitSm(SmppPduSubmitSm)
     * @see #encodeUserMessageReference(PropertySet)
     */
    public static String makePaddedHexString(int value) {
      char[] hexDigit = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char [] hexId = new char [8];
        // The loop takes a fixed eight nibbles, so negative values come out in two's complement:
        // -1 gives "FFFFFFFF" and 255 gives "000000FF".
        for (int i=7;i>=0;i--) {
        	hexId[i]=hexDigit[value & 0xF];
        	value=value >> 4;
        }
        return new String(hexId);   	
    }

    /**
     * Decode the delivery status completely from the delivery report parameters
     * sent in an SMPP v3.4 DELIVERY_SM PDU.
     */
    private final boolean decodeDeliveryReportParameters(PropertySet props, SmppPduDeliverSm deliverSm) {
        // Both receipted_message_id and message_state are required. If either is missing this
        // returns false, and the caller falls back to parsing the text body.
        if(deliverSm.isPresentReceiptedMessageId() && deliverSm.isPresentMessageState()) {
            // The destination goes in the originator slot and the source in the recipient slot,
            // the same order as the v3.3 body path.
            props.setStringArray(Prop.DELIVERY_CORRELATION_ID,
                                 new String[]{makeCorrelationID(deliverSm.getDestinationAddr(),
                                                                deliverSm.getSourceAddr(),
                                                                deliverSm.getReceiptedMessageId())
                                }
                                );
            decodeMessageState(props, deliverSm.getMessageState());
            if(deliverSm.isPresentNetworkErrorCode()) {
                decodeNetworkErrorCode(props, deliverSm.getNetworkErrorCode());
            }
            if(deliverSm.isPresentUserMessageReference()) {
                decodeUserMessageReference(props, deliverSm.getUserMessageReference());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decode the delivery status from the delivery report parameters
     * sent in an SMPP v3.4 DATA_SM PDU.
     * @return Always <code>true</code>.
     */
    private final boolean decodeDeliveryReportParameters(PropertySet props, SmppPduDataSm dataSm) {
      if(dataSm.isPresentReceiptedMessageId()) {
          props.setStringArray(Prop.DELIVERY_CORRELATION_ID,
                               new String[]{makeCorrelationID(dataSm.getDestinationAddr(),
                                                              dataSm.getSourceAddr(),
                                                              dataSm.getReceiptedMessageId())
                              }
                              );
      }
      
      if(dataSm.isPresentMessageState()) {
          decodeMessageState(props, dataSm.getMessageState());
      }

      if(dataSm.isPresentNetworkErrorCode()) {
          decodeNetworkErrorCode(props, dataSm.getNetworkErrorCode());
      }
      
      if(dataSm.isPresentUserMessageReference()) {
          decodeUserMessageReference(props, dataSm.getUserMessageReference() & 0xFFFF);
      }
      
      return true;
    }

    /**
     * Decode a MC Delivery Receipt for SMPP V3.3, setting values parsed from body into the properties
     * @param props the PropertySet to set new properties
     * @param body the text of the delivery report
     * @param sourceAddr the source address of the report
     * @param destAddr the destination address of the report
     * @return <code>true</code> if the body could be decoded.
     */
    private final boolean decodeDeliveryReportBody(PropertySet props, String body, String sourceAddr, String destAddr) {

        // part of message 'id:0000000000', e. g. 'id:'
        String idStr = extractAttributeValue(body, ReceiptAttribute.ID);
        String status = extractAttributeValue(body, ReceiptAttribute.STAT, ReceiptAttribute.STAT_LENGTH);

        // The id must be exactly 10 characters and the stat exactly 7. Anything else discards the
        // report.
        if(idStr == null || idStr.length() != ReceiptAttribute.ID_LENGTH || status == null || status.length() != ReceiptAttribute.STAT_LENGTH)
        {
            log.info(new StringBuffer(128)
               .append("Invalid receipt id in report body '")
               .append(body)
               .append("' - discarding.")
               .toString());
               return false;
        }

        int id = 0;
        // An extracted token might not contain a number; it must be exactly 10 characters long
        try
        {
            // The decimal id is re-expressed as 8 hex digits so that it matches the
            // receipted_message_id form produced by encodeSmpp34DeliveryReport. For example,
            // "0000000255" becomes "000000FF". An id above Integer.MAX_VALUE fails to parse and
            // the report is discarded.
            id = Integer.parseInt( idStr);
        } catch (NumberFormatException e){
            log.info(new StringBuffer(128)
               .append("Invalid receipt id in report body '")
               .append(body)
               .append("' - discarding.")
               .toString());
               return false;
        }

        // eventually add the correlation
        props.setStringArray( Prop.DELIVERY_CORRELATION_ID, new String[]
                                                        {makeCorrelationID(destAddr, sourceAddr, makePaddedHexString(id))});
        // set the delivery status
        if(status.equals(ReceiptAttribute.Stat.DELIVRD))
        {
            // An unrecognised stat value leaves DELIVERY_STATUS unset, but the report is still
            // accepted.
            props.setInt(Prop.DELIVERY_STATUS, 0);
        }
        else if(status.equals(ReceiptAttribute.Stat.EXPIRED))
        {
            props.setInt(Prop.DELIVERY_STATUS, 5);
        }
        else if(status.equals(ReceiptAttribute.Stat.DELETED))
        {
            props.setInt(Prop.DELIVERY_STATUS, 2);
        }
        else if(status.equals(ReceiptAttribute.Stat.UNDELIV))
        {
            props.setInt(Prop.DELIVERY_STATUS, 2);
        }
        else if(status.equals(ReceiptAttribute.Stat.ACCEPTD))
        {
            props.setInt(Prop.DELIVERY_STATUS, 4);
        }
        else if(status.equals(ReceiptAttribute.Stat.UNKNOWN))
        {
            props.setInt(Prop.DELIVERY_STATUS, 1);
        }
        else if(status.equals("REJECTD"))
        {
            props.setInt(Prop.DELIVERY_STATUS, 6);
        }                

        String error = extractAttributeValue( body,
                                                ReceiptAttribute.ERR, 
                                                ReceiptAttribute.ERR_LENGTH
                                            );
        
        // err is used only when it is exactly 3 characters. A non-numeric value is logged and
        // otherwise ignored.
        if (error != null && error.length() == ReceiptAttribute.ERR_LENGTH)
        {
            try
            {
                int errorCode = Integer.parseInt(error);
                props.setInt(Prop.DELIVERY_STATUS_REASON_CODE, errorCode);
            }
            catch(NumberFormatException e)
            {
            	log.trace( new StringBuffer(128)
                               .append("SMPP 3.3 Delivery Report error code [")
                               .append( error )
                               .append("] cannot be converted into numeric value.")
                               .toString());
            }
        }
        
        // Note submit date is ignored. It is assumed to match the TIMESTAMP from the original 
        // sent message
        String done = extractAttributeValue(body, ReceiptAttribute.DONE_DATE, ReceiptAttribute.DONE_DATE_LENGTH);
        
        // The done date is taken as exactly 10 characters, yyMMddHHmm, read in GMT.
        if (done!= null && done.length() == ReceiptAttribute.DONE_DATE_LENGTH)
        {
            try
            {
            	Date timeStamp = decodeReceiptDate( done.trim() );
                props.setDate(Prop.DELIVERY_STATUS_TIMESTAMP, timeStamp );
            }
            catch (Exception e)
            {
            	log.trace( new StringBuffer(128)
                               .append("SMPP 3.3 Delivery Report done date [")
                               .append( done )
                               .append("] cannot be converted into a date")
                               .append(e)
                               .toString());
            }
        }

        return true;        
                
    }
    
    /**
     * Decode a delivery report in the form of an SMPP PDU.
     * @param message The message where the delivery indication
     *                  information is to be stored.
     * @param deliverSm The DELIVER_SM pdu.
     * @exception SMPPDecodingException If the message cannot be decoded.
     */
    private final void decodeDeliveryReport(Message message, SmppPduDeliverSm deliverSm) throws SMPPDecodingException {
      String sourceAddr = deliverSm.getSourceAddr();
      int sourceTon = deliverSm.getSourceAddrTon();
      int sourceNpi = deliverSm.getSourceAddrNpi();
      String destAddr = deliverSm.getDestinationAddr();
      int destTon = deliverSm.getDestAddrTon();
      int destNpi = deliverSm.getDestAddrNpi();
      
      // The report's destination becomes TO, and its source becomes the single delivery-status
      // recipient that all decoded values are attached to.
      message.setPropertySetArray(Prop.TO, new PropertySet[]{new SMSAddress(destAddr, destTon, destNpi).toAddress()});
      
      Address[] dsr = { new SMSAddress(sourceAddr, sourceTon, sourceNpi).toAddress() };
      boolean decoded = false;
      if(connectionContext.protocolVersion == 3) {
          decoded = decodeDeliveryReportParameters(dsr[0], deliverSm);
      }
      // On v3.4, the text body is parsed when the deliver_sm lacks receipted_message_id or
      // message_state. v3.3 always parses the body.
      if(!decoded) {
          // A scratch message is used because it has no CONTENT_TYPE, so decodeMessageBody stores
          // the receipt text as TEXT_CONTENT, which is read back below. On the real message, which
          // is already marked message/delivery-status, it would go to DELIVERY_STATUS_MESSAGE
          // instead.
          Message tmp = MessageFactory.createMessage();
	  byte[] shortMessage = deliverSm.getShortMessage();
          byte dataCoding = deliverSm.getDataCoding();          
          byte esmClass = deliverSm.getEsmClass();
	  decodeMessageBody(tmp, shortMessage, dataCoding, esmClass);
          String body = "";
          if(tmp.containsProperty(Prop.TEXT_CONTENT)) {
              try {
                  body = tmp.getString(Prop.TEXT_CONTENT);
              } catch(PropertyNotFoundException ignored) {
                  /* Ignored */
              }
          }
          if(!decodeDeliveryReportBody(dsr[0], body, sourceAddr, destAddr)) {
              String s = new StringBuffer(128)
                             .append("Invalid receipt report body '")
                             .append(body)
                             .append("' - discarding.")
                             .toString();
              throw new SMPPDecodingException(s);
          }
      }
      message.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, dsr);
    }

    /**
     * Decode a delivery report from a DATA_SM PDU.
     * @param message The message where the delivery indication
     *                  information is to be stored.
     * @param dataSm The SMPPv34 pdu.
     */
    private final void decodeDeliveryReport(Message message, SmppPduDataSm dataSm) {
      String sourceAddr = dataSm.getSourceAddr();
      int sourceTon = dataSm.getSourceAddrTon();
      int sourceNpi = dataSm.getSourceAddrNpi();
      String destAddr = dataSm.getDestinationAddr();
      int destTon = dataSm.getDestAddrTon();
      int destNpi = dataSm.getDestAddrNpi();
      
      message.setPropertySetArray(Prop.TO, new PropertySet[]{new SMSAddress(destAddr, destTon, destNpi).toAddress()});
      Address[] dsr = { new SMSAddress(sourceAddr, sourceTon, sourceNpi).toAddress() };
      // Each parameter is optional. Missing ones leave their property unset, and the report is
      // still stored.
      decodeDeliveryReportParameters(dsr[0], dataSm);
          
      message.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, dsr);
    }

    // ------------------------------------------------------------------------------------------------------------
    // MISC HELPERS
    // -------------------------------------------------------------------------------------------------------------

    /**
     * Extracts an attributes value from a String. This assumes
     * no spaces between the separator an the attribute value.
     * @param source the String to extract the attribute from. Using the format:
     * ATTRIBUTE:value ATTRIBUTE1:value1 ...
     * @param attribute the attribute tag (e. g. "id:")
     * @param len the maximum length of the value
     */    
    private final String extractAttributeValue(String source, String attribute, int len)
    {   
        // The tag search is case-insensitive, but the value is cut from the original string, so
        // its case is kept. It returns exactly len characters, or fewer at the end of the string.
        // A value shorter than len picks up the following space, which is why callers compare
        // lengths. Example: "stat:DELIVRD err:000" with STAT and 7 gives "DELIVRD".
        String tempSource =source.toUpperCase();
        String tempAttribute=attribute.toUpperCase();
        int tagStartIndex=tempSource.indexOf(tempAttribute);
        if (tagStartIndex < 0) {return null;}
       
        int valueStartIndex = tagStartIndex + tempAttribute.length();

        if (valueStartIndex >= tempSource.length()) {return null;}                
        int valueStopIndex =  valueStartIndex + len >= tempSource.length() ?
        tempSource.length() : 
            valueStartIndex + len;
        
      
        return  source.substring( valueStartIndex, valueStopIndex);        
    }

    
    /**
     * Extracts an attributes value from a String. The attribute value is
     * assumed to be terminated by a space
     * @param source the String to extract the attribute from. Using the format:
     * ATTRIBUTE:value ATTRIBUTE1:value1 ...
     * @param attribute the attribute tag (e. g. "id:")
     */    
    private final String extractAttributeValue(String source, String attribute)
    {   
        String tempSource =source.toUpperCase();
        String tempAttribute=attribute.toUpperCase();
        
        StringTokenizer tokenizer = new StringTokenizer( tempSource);

        while(tokenizer.hasMoreTokens()) { 
            // nextToken(" :") replaces the delimiter set for every later call as well. The value
            // after a matching tag is therefore the next token split on spaces and colons.
            String token = tokenizer.nextToken( " :");
            // is the searched attribute contained in current token?
            if ( tempAttribute.startsWith( token) ) {
                // return next token that starts after ':'
                return tokenizer.nextToken();
            }
        }

        return null;        
    }

    /**
     * Decode the ESM_CLASS for SMPP v3.4
     * <p>If the message.getProperty contains the agora properties for
     * the delivery report type or smsc reply path, set them.</p>
     * @param message The message.
     * @param esmClass The esmClass.
     * @param smscToEsme If the message was received from an SMSC.
     */
    private void decodeEsmFor34(PropertySet message, byte esmClass, boolean smscToEsme) {
        // Bits 2-5 hold the message type, and only 0x04 marks a receipt. Any other type leaves
        // CONTENT_TYPE unset.
        int messageType = esmClass & 0x3C;
        if(smscToEsme) {
            switch(messageType) {
                case 4: {
                    message.setString(Prop.CONTENT_TYPE, "message/delivery-status");
                    break;
                }
                case 0:
                default:
                    break;
            }
        } else {
            switch(messageType) {
                case 0:
                default: {
                    //no-op for default message type.
                    break;
                }
            }
        }
        
        decodeReplyPath(esmClass, message);
    }

    /**
     * Decode the esm_class for SMPP v3.3
     * @param message The agora message to fill replay-path, content-type properties.
     * @param esmClass The esm_class from the pdu.
     * @param smscToEsme If the message is inbound to an ESME.
     */
    private void decodeEsmFor33(PropertySet message, byte esmClass, boolean smscToEsme) {
        if(smscToEsme) {
            // On v3.3, bit 0x01 in a PDU from the SMSC marks a receipt.
            int deliveryStatus = (esmClass & 0x01);
            if(deliveryStatus == 0x01) {
                message.setString(Prop.CONTENT_TYPE, "message/delivery-status");
            }
        }
        
        decodeReplyPath(esmClass, message);
    }

    /**
     * Decode the reply-path property into a message (for both 3.3&3.4)
     * @param esmClass The esm_class to decode the reply path property from.
     * @param message The message to store it in.
     */
    private void decodeReplyPath(byte esmClass, PropertySet message) {
        // ~0x7F keeps bit 7 plus the byte's sign extension, so the result is non-zero exactly when
        // 0x80 is set. 0xC0 gives true and 0x40 gives false.
        int replyPath = (esmClass & ~0x7F);
        if(replyPath == 0x00) {
            message.setBoolean(SMSProp.SMS_SERVICE_CENTER_REPLY_PATH, false);
        } else {
            message.setBoolean(SMSProp.SMS_SERVICE_CENTER_REPLY_PATH, true);
        }
    }
        
    /**
     * Encode the ESM_CLASS for SMPP v3.3
     * <p>If the message.getProperty contains the agora properties for
     * the delivery report type or smsc reply path, set them.</p>
     * @param message The agora message containing the information needed to
     *                  set these characteristics.
     * @param esmClass The esmClass to adorn with the message characteristics.
     * @param smscToEsme If the message was received from an SMSC.
     */
    private byte encodeEsmFor33(PropertySet message, byte esmClass, boolean smscToEsme) throws PropertyNotFoundException {
        if(smscToEsme) {
            if(    message.containsProperty(Prop.CONTENT_TYPE)
                   && message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
                // v3.3 marks a receipt with bit 0x01, and only on the SMSC-to-ESME path, matching
                // decodeEsmFor33.
                esmClass |= 1;
            }
        }
        
        esmClass = encodeEsmClassSetReplyPath(message, esmClass);
        esmClass = encodeEsmClassUDHI(message, esmClass);
        return esmClass;
    }
        
    /**
     * Encode the ESM_CLASS for SMPP v3.4
     * <p>If the message.getProperty contains the agora properties for
     * the delivery report type or smsc reply path, set them.</p>
     * @param message The agora message containing the information needed to
     *                  set these characteristics.
     * @param esmClass The esmClass to adorn with the message characteristics.
     * @param smscToEsme If the message was received from an SMSC.
     */
    private byte encodeEsmFor34(PropertySet message, byte esmClass, boolean smscToEsme) throws PropertyNotFoundException {
        // Anything from the user is considered to be a default message-type value;
        if(!smscToEsme) {
            // Setting both low messaging-mode bits selects store and forward mode in SMPP v3.4. On
            // the SMSC-to-ESME path the mode bits stay as passed in.
            esmClass = 0x03;
        }
        
        if(    message.containsProperty(Prop.CONTENT_TYPE)
               && message.getString(Prop.CONTENT_TYPE).equals("message/delivery-status")) {
            // 0x04 puts the receipt type into bits 2-5, the value decodeEsmFor34 tests for.
            esmClass |= 0x04;
        }
        
        esmClass = encodeEsmClassSetReplyPath(message, esmClass);
        esmClass = encodeEsmClassUDHI(message, esmClass);
        return esmClass;
    }

    /**
     * Set the UDHI bit if the message contains UDH information.
     * @param message The protocol independant message to encode the ESM class from.
     * @param esmClass The ESM class as extracted from the delivery report type properties.
     * @return The ESM class with the UDHI flag determined from the message contents.
     */
    private byte encodeEsmClassUDHI(PropertySet message, byte esmClass) {
        // These are the same conditions under which encodeUdh writes a header, so bit 0x40 tells
        // the receiver to strip UDHL and UDH exactly when they are present.
        if(    (message.containsProperty(SMSProp.SMS_UDH_PREENCODED))
               || (   message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_MAXIMUM)
                      && message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_REFERENCE)
                      && message.containsProperty(SMSProp.SMS_UDH_CONCAT_MESSAGE_SEQUENCE)
                  )
               || (   message.containsProperty(SMSProp.SMS_UDH_DESTINATION_PORT_ADDRESS)
                      && message.containsProperty(SMSProp.SMS_UDH_ORIGINATOR_PORT_ADDRESS)
                  )
                ) {
            esmClass |= 0x40;
        } else {
            // Clears 0x40 so that a bit arriving already set does not announce a header that is
            // absent.
            esmClass &= 0xBF;
        }
        return esmClass;
    }

    /**
     * Set the reply path bit if the message specifies it.
     * @param message The protocol independant message to encode the ESM class from.
     * @param esmClass The ESM class as extracted from the delivery report type properties.
     * @return The esmClass with the reply path bit set - if necessary.
     */
    private byte encodeEsmClassSetReplyPath(PropertySet message, byte esmClass) throws PropertyNotFoundException {
        if(    message.containsProperty(SMSProp.SMS_SERVICE_CENTER_REPLY_PATH)
               && message.getBoolean(SMSProp.SMS_SERVICE_CENTER_REPLY_PATH)) {
            // 0x80 is the bit decodeReplyPath reads back.
            esmClass |= 0x80;
        }
        return esmClass;
    }
    
    
    // -------------------------------------------------------------------------------------------------------
    // MISC CONSTANTS
    // --------------------------------------------------------------------------------------------------------
    /**
     * Identification parameter for a SMPP delivery report receipt body.
     */
    private interface ReceiptAttribute
    {
      /**
       * Tags are matched case-insensitively. The _LENGTH values are fixed field widths used for
       * extraction, and ID_LENGTH 10 matches makePaddedDecimalString.
       */
      String ID = "id:";
      int ID_LENGTH = 10;
      String SUB = "sub:";
      int SUB_LENGTH = 3;
      String DLVRD = "dlvrd:";
      int DLVRD_LENGTH = 3;
      String SUBMIT_DATE = "submit date:";
      int SUBMIT_DATE_LENGTH = 10;
      String DONE_DATE = "done date:";
      /**
       * This equals the length of RECEIPT_DATE_FORMAT.
       */
      int DONE_DATE_LENGTH = 10;
      String STAT = "stat:";
      int STAT_LENGTH = 7;
      String ERR = "err:";
      int ERR_LENGTH = 3;
      String TEXT = "text:";
      int TEXT_LENGTH = 20;
      
      interface Stat
      {
          String  DELIVRD = "DELIVRD";
          String  EXPIRED = "EXPIRED";
          String  DELETED= "DELETED";
          String  UNDELIV = "UNDELIV";
          String  ACCEPTD = "ACCEPTD";
          String  UNKNOWN = "UNKNOWN";
      }
    }
    
    /*
     * Shared date formatting objects for SMPP dates, fixed to GMT.
     */
    private static final String REGULAR_DATE_FORMAT = "yyMMddHHmmss";
    private static final String RECEIPT_DATE_FORMAT = "yyMMddHHmm";
    
    /**
     * decodeDate uses the length of REGULAR_DATE_FORMAT (12) as the offset of the tenths digit.
     */
    private static final SimpleDateFormat regularDateFormatter = new SimpleDateFormat(REGULAR_DATE_FORMAT);
    private static final SimpleDateFormat receiptDateFormatter = new SimpleDateFormat(RECEIPT_DATE_FORMAT);
    
    static
    {
      // Both formatters work in GMT, so encoded dates carry offset 00 and receipt dates are read
      // as GMT.
      regularDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      // Non-lenient parsing makes out-of-range fields such as month 13 fail instead of rolling
      // over.
      regularDateFormatter.setLenient(false);
      
      receiptDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      receiptDateFormatter.setLenient(false);
    }
    
    /**
     * Time-type suffix parameters.
     */
    public interface TimestampType
    {
        /**
         * Format stipulation for default timezone relative time.
         */
        String DEFAULT_TIMEZONE = "R";
        /**
         * Format stipulation for negative timezone relative timestamps.
         */
        String NEGATIVE_TIMEZONE = "-";
        /**
         * Format stipulation for positive timezone relative times.
         */
        String POSITIVE_TIMEZONE = "+";
    }
}
