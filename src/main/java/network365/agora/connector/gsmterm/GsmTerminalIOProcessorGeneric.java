/*
 * Speaks the AT-command, PDU-mode dialogue with a GSM terminal. It builds the command strings for
 * initialisation, identification, listing, deleting, service-centre setup and sending, and it
 * turns outgoing messages into SMS-SUBMIT PDUs written as hex text ended by Ctrl-Z. readResponse
 * reads the stream one byte at a time until a final or unsolicited result code is complete, then
 * returns the text before it with a numeric status. decodeMessageListResponse splits a +CMGL
 * listing into messages keyed by storage index and passes each PDU line to decodePdu. decodePdu
 * parses SMS-DELIVER and SMS-STATUS-REPORT PDUs with read helpers that each consume hex from the
 * front of one shared StringBuffer, so they must be called in PDU field order. The gsmCharset
 * instance serves both the 7-bit encoder and decoder, and serviceContext from the superclass
 * receives the log events.
 */
package network365.agora.connector.gsmterm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.extensions.sms.SMSProp;
import network365.agora.charset.gsm.GsmCharset;
import network365.agora.utils.CDRTools;

public class GsmTerminalIOProcessorGeneric extends GsmTerminalIOProcessor
{
 /**
  * Markers that readResponse looks for after every byte it reads. OK, ERROR and RING include CRLF,
  * so they match only complete lines, while +CMTI, +CDSI and +CMS wait separately for the CRLF
  * after them.
  */
 private static final	String		OK		    = "OK\r\n";
 private static final	String		ERROR		= "ERROR\r\n";
 private static final	String		RING		= "RING\r\n";
 private static final	String		CMTI		= "+CMTI";
 private static final	String		CDSI		= "+CDSI";
 private static final	String		CMS		 = "+CMS";
 private static final	String		PROMPT		= "> ";
 private static final	String		CRLF		= "\r\n";
 
 /**
  * Largest reply, in bytes, that readResponse collects before giving up with "Response is too
  * long"; a RING resets the count.
  */
 private static final int	RESPONSE_BUFFER   = 65536;
    /**
     * Checks whether an input string is alphanumeric
     *
     * @param str string to verify
     * @return true	if string is alphanumeric,
     *		false	otherwise.
     */
    public static boolean isAlphanumeric(String str)
    {
	// A null string is not alphanumeric, but an empty one passes because the loop never runs.
	// Character.isLetterOrDigit accepts any Unicode letter or digit, so a '+' or a space fails the
	// check while non-Latin digits pass.
	if (str == null)
	{
	    return(false);
	}

	int		sz	  = str.length();
	for (int i = 0; i < sz; i++)
	{
	    if (Character.isLetterOrDigit(str.charAt(i)) == false)
	    {
		return(false);
	    }
	}
		
	return(true);
    }
    /**
     * Encodes text to one GSM default-alphabet code per byte for sending, and back again for
     * receiving; the encoder falls back to UTF-16BE when toBytes throws
     * UnsupportedEncodingException.
     */
    private GsmCharset      gsmCharset  = new GsmCharset();
    
    /**
     * Scans each "+CMGL: " entry for its storage index, its length field and the hex PDU on the
     * next line. Example: "+CMGL: 3,1,,24" then CRLF, then "07..." gives index "3", length text
     * "24" and PDU "07...". When a comma or CRLF is missing, the message is added with only that
     * ID. A decodePdu failure is swallowed, so the message is added with whatever had been set.
     */
    @Override
    void decodeMessageListResponse(GsmTerminalResponse response, List messages, Address terminalAddress) throws GsmTerminalFormatException
    {
	String		messageList  = response.getString();
	int		tokenIndexFrom		= 0;
	int		tokenIndexTo		= 0;

	while (true)
	{
	    // The search resumes after the previous entry, so the loop ends once no further "+CMGL: "
	    // or comma follows.
	    tokenIndexFrom = messageList.indexOf("+CMGL: ", tokenIndexFrom);
	    tokenIndexTo = messageList.indexOf(",", tokenIndexFrom);

	    if (tokenIndexFrom < 0 || tokenIndexTo < 0)
	    {
		return;
	    }

	    // Seven is the length of "+CMGL: ", so the substring is the index up to the first comma.
	    String		messageIndex = messageList.substring(tokenIndexFrom + 7, tokenIndexTo);
	    Message		    message	 = MessageFactory.createMessage();
	    message.setStringArray(Prop.CORRELATION_ID, new String[] {messageIndex});

	    // Skips the status field and then the alphanumeric field to reach the comma before the
	    // length. If either comma is missing, the next search starts from the first comma of this
	    // entry.
	    tokenIndexFrom = messageList.indexOf(",", tokenIndexTo + 1);
	    if (tokenIndexFrom < 0)
	    {
		messages.add(message);
		tokenIndexFrom = tokenIndexTo;
		continue;
	    }

	    tokenIndexFrom = messageList.indexOf(",", tokenIndexFrom + 1);
	    if (tokenIndexFrom < 0)
	    {
		messages.add(message);
		tokenIndexFrom = tokenIndexTo;
		continue;
	    }
							
	    // The header line ends at CRLF; the text between the third comma and it is the length
	    // field.
	    tokenIndexTo = messageList.indexOf(CRLF, tokenIndexFrom + 1);
	    if (tokenIndexTo < 0)
	    {
		messages.add(message);
		continue;
	    }

	    String parString = messageList.substring(tokenIndexFrom + 1, tokenIndexTo);

	    // Skipping the two CRLF characters puts the start on the PDU line, which ends at the next
	    // CRLF.
	    tokenIndexFrom = tokenIndexTo + 2;
	    tokenIndexTo = messageList.indexOf(CRLF, tokenIndexFrom);

	    if (tokenIndexTo < 0)
	    {
		messages.add(message);
		continue;
	    }

	    // decodePdu consumes this buffer from the front as it parses.
	    StringBuffer messagePDU = new StringBuffer(messageList.substring(tokenIndexFrom, tokenIndexTo));
            try
            {
                decodePdu(message,messagePDU, terminalAddress);
            }
            catch (GsmTerminalFormatException gsmtfe)
            {
            }
	    messages.add(message);
	    // The next entry search starts at the end of this PDU line.
	    tokenIndexFrom = tokenIndexTo;
	}
    }
    
    @Override
    String decodeStringResponse(GsmTerminalResponse response) throws GsmTerminalFormatException
    {
	// Receives the text that readResponse placed before OK, such as the answer to an
	// identification request, and returns it without surrounding whitespace.
	String String_Response = response.getString().trim();

	if (String_Response.startsWith(CRLF))
	{
	    String_Response = String_Response.substring(2);
	}
	if (String_Response.endsWith(CRLF))
	{
	    String_Response = String_Response.substring(0, String_Response.length()-2);
	}
	return(String_Response);
    }
    
    @Override
    GsmTerminalRequest encodeMessageDeleteRequest(Message message) throws GsmTerminalFormatException
    {
	try
	{
	    // The first correlation ID is the storage index set by decodeMessageListResponse; example:
	    // ID "3" gives "AT+CMGD=3\r". A missing property and an empty array both end in the
	    // exception below.
	    String[] correlationId = message.getStringArray(Prop.CORRELATION_ID);

	    if (correlationId.length>0)
	    {
		return new GsmTerminalRequest(new StringBuffer().append("AT+CMGD=").append(correlationId[0]).append("\r").toString());
	    }
	}
	catch (PropertyNotFoundException pnfe)
	{
	}
	
	throw new GsmTerminalFormatException("No correlation id found to create the request.");
	
    }
    
    @Override
    GsmTerminalRequest encodeMessageListRequest()
    {
	// In PDU mode, status 4 lists all stored messages, read and unread, for
	// decodeMessageListResponse.
	return new GsmTerminalRequest("AT+CMGL=4\r");
    }
    
    /**
     * Builds the SMS-SUBMIT PDU as lowercase hex text ended by Ctrl-Z, the body sent after the
     * AT+CMGS prompt; encodeMessageSendRequest also calls it to measure the PDU length. Only plain
     * text and the binary content type are accepted. The destination comes from address, not from
     * the message's To list.
     */
    @Override
    GsmTerminalRequest encodeMessageDataRequest(Message message, Address address) throws GsmTerminalFormatException
    {
	String contentType = "";

	try
	{
	    contentType = message.getString(Prop.CONTENT_TYPE);
	}
	catch (PropertyNotFoundException pnfe)
	{
	    throw new GsmTerminalFormatException("Content Type Not Found.");
	}

	if (!contentType.equalsIgnoreCase("text/plain") &&
	    !contentType.equalsIgnoreCase("application/x-network365-agora-gsm-binary"))
	{
	    throw new GsmTerminalFormatException( new StringBuffer().append("Unsupported Content Type. ").append(contentType).toString());
	}

	// fo is the first octet and DCS the data coding scheme. The branches below set their bits,
	// fill UD with the user data and set UDL to its length.
	byte fo=(byte)0;
	byte DCS=(byte)0;
	byte[] UD;
	int UDL;
	if (contentType.equalsIgnoreCase("text/plain"))
	{
	    fo |= (byte)0x00;
	    try
	    {
		String contentString = message.getString(Prop.TEXT_CONTENT);

		try
		{
                    // GSM 7-bit is tried first; characters the charset cannot map throw
                    // UnsupportedEncodingException and switch to UCS2 below.
                    UD = gsmCharset.toBytes(contentString, false);
		    // One septet per GSM character; an extension character (ESC + code) takes two.
		    int septetCount = UD.length;

		    // The limit counts septets, so extension characters count twice toward 160.
		    if (septetCount>160)
		    {
			throw new GsmTerminalFormatException("Text content length exceeds 160 characters.");
		    }

		    // pack GSM records
		    BitSet compressedBitSet = new BitSet(septetCount * 7);
		    int index = 0;
		    // Lays the low seven bits of each code end to end, least significant bit first: bit k
		    // of septet i goes to position 7*i+k.
		    for (int i = 0 ; i < septetCount ; i++)
		    {
			for (int j = 8 ; j >1 ; j--)
			{
			    if (((UD[i] >>> (8-j)) & 0x01) == 1)
			    {
				compressedBitSet.set(index);
			    }
			    index++;
			}
		    }

		    // The packed length is the septet bits rounded up to whole octets. Example: 160
		    // septets give 1120 bits, exactly 140 octets, and 3 septets give 21 bits, 3 octets.
		    int compressedUDLength = (septetCount * 7)/8 ;
		    if ((septetCount * 7)%8 != 0)
		    {
			compressedUDLength++;
		    }
		    UD = new byte[compressedUDLength];

		    for (int i=0 ; i < index ; i++)
		    {
			if (compressedBitSet.get(i))
			{
			    // Bit i goes to octet i/8 at bit i%8. Example: "hi" (0x68, 0x69) packs to 0xE8
			    // 0x34.
			    UD[i/8] |= (byte) (1 << (i - (i/8) * 8));
			}
		    }

		    DCS |= (byte)0x00;
		    // For the 7-bit alphabet UDL counts septets, not the packed octets in UD.
		    UDL = septetCount;
		}
		catch (UnsupportedEncodingException uee)
		{
		    try
		    {
			// UCS2 uses two octets per UTF-16 unit, so the 140-octet limit is 70 units; DCS bit
			// 0x08 marks 16-bit data and UDL counts octets.
			UD = contentString.getBytes("UTF-16BE");

			if (UD.length > 140)
			{
			    throw new GsmTerminalFormatException("Text content length exceeds 70 characters (16-bit encoding used).");
			}
			DCS |= (byte)0x08;
			UDL = UD.length;
		    }
		    catch (UnsupportedEncodingException uee1)
		    {
			throw new GsmTerminalFormatException("Can not encode the message content.");
		    }
		}
	    }
	    catch (PropertyNotFoundException pnfe)
	    {
		throw new GsmTerminalFormatException("No content found.");
	    }
	}
	else
	{
	    // Binary data sets 0x40, the header-present flag, which is cleared again when the message
	    // has no preencoded header.
	    fo |= (byte)0x40;
	    DCS |= (byte)0xf5;

	    try
	    {
		UD = message.getBytes(Prop.BINARY_CONTENT);
	    }
	    catch (PropertyNotFoundException pnfe)
	    {
		throw new GsmTerminalFormatException("No content found.");
	    }

	    try
	    {
		// The preencoded header gets its own length octet and goes before the data. Example: a
		// 5-octet header becomes 6 octets, so 134 data octets reach the 140 limit.
		byte[] udh_pre = message.getBytes(SMSProp.SMS_UDH_PREENCODED);
		int udh_pre_l = udh_pre.length;
		byte[] udh = new byte[udh_pre_l + 1];
		udh[0] = (byte)udh_pre_l;
		System.arraycopy(udh_pre, 0, udh, 1, udh_pre_l);
		byte[] ud_tmp = new byte[UD.length + udh.length];
		System.arraycopy(udh, 0, ud_tmp, 0, udh.length);
		System.arraycopy(UD, 0, ud_tmp, udh.length, UD.length);
		UD = ud_tmp;
	    }
	    catch (PropertyNotFoundException pnfe)
	    {
		serviceContext.logEvent(65, "The binary message does not have a UDH PREENCODED property");
		fo &= (byte)~0x40;
	    }

	    // Here UDL counts octets, including the header and its length octet.
	    UDL = UD.length;

	    if (UDL>140)
	    {
		throw new GsmTerminalFormatException("Binary content length exceeds 140 bytes.");
	    }
	}

	try
	{
	    // 0x20 asks the service centre for a status report, which decodePdu later parses as an
	    // SMS-STATUS-REPORT.
	    if (message.getBoolean(Prop.DELIVERY_STATUS_REQUESTED))
	    {
		fo |= (byte)0x20;
	    }
	}
	catch (PropertyNotFoundException pnfe)
	{
	}

	byte[] VP = new byte[0];

	//validity period
	try
	{
	    // Without an expiry date, the validity period field stays empty and its flags stay clear.
	    // With one, 0x18 flags the seven-octet absolute form built below.
	    Date validityPeriod = message.getDate(Prop.EXPIRY_DATE);

	    fo |= 0x18;
	    VP = new byte[7];

	    Calendar calendar= Calendar.getInstance();

	    // An expiry already in the past is rejected rather than sent.
	    if ((calendar.getTime()).after(validityPeriod))
	    {
		StringBuffer sb = new StringBuffer(128).append("Validity period [").append(validityPeriod).append("] is earlier than the current time [").append(calendar.getTime()).append("]");
		throw new GsmTerminalFormatException(sb.toString());
	    }

	    calendar.setTime(validityPeriod);

	    // The fields use the default time zone, and the year keeps only its last two digits. The
	    // month gets +1 because Calendar months start at 0; example: a Calendar month of 11
	    // becomes 12, written 0x21.
	    VP[0] = encodeDecimalToSNByte(calendar.get(Calendar.YEAR));
	    VP[1] = encodeDecimalToSNByte(calendar.get(Calendar.MONTH)+1);
	    VP[2] = encodeDecimalToSNByte(calendar.get(Calendar.DAY_OF_MONTH));
	    VP[3] = encodeDecimalToSNByte(calendar.get(Calendar.HOUR_OF_DAY));
	    VP[4] = encodeDecimalToSNByte(calendar.get(Calendar.MINUTE));
	    VP[5] = encodeDecimalToSNByte(calendar.get(Calendar.SECOND));
	    // The zone is sent in quarter hours. Example: +1h is 3600000 ms / 900000 = 4. DST_OFFSET
	    // adds daylight saving.
	    VP[6] = encodeDecimalToSNByte((calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET))/900000);

	    // Hex form for the log only.
	    StringBuffer vpString = new StringBuffer();
	    for (int i = 0; i<VP.length; i++)
	    {
		vpString.append(Character.forDigit((VP[i]>>>4)&0xf,16));
		vpString.append(Character.forDigit(VP[i]&0xf,16));
	    }
	    serviceContext.logEvent(50, new StringBuffer().append("VP string ").append(vpString).toString());
	}
	catch (PropertyNotFoundException pnfe)
	{
	}

	fo |= 0x01; //MTI is always submit.

	byte MR = 0; //TE will set it.

	// The To list only has to be non-empty; the destination itself comes from address.
	List	to = new LinkedList();
	message.getToList(to);

	if (to.size()==0)
	{
	    throw new GsmTerminalFormatException("No destination address found.");
	}

	SMSAddress	sa;

	try
	{
	    sa = SMSAddress.fromAddress(address);
	}
	catch (InvalidAddressFormatException iafe)
	{
	    throw new GsmTerminalFormatException("Invalid destination address.");
	}

	// The address text must hold only letters or digits, so a leading '+' is rejected; TON carries
	// the number type instead.
	String	destinationString = ((SMSAddress)sa).getAddress().trim();
	if (!isAlphanumeric(destinationString))
	{
	    StringBuffer sb = new StringBuffer(128).append("Destination address [").append(destinationString).append("] contains non-alphanumeric characters");
	    throw new GsmTerminalFormatException(sb.toString());
	}

	int TON = ((SMSAddress)sa).getTON();
	int NPI = ((SMSAddress)sa).getNPI();

	// DAL counts digits, not octets, and 255 is the most one octet can hold.
	int DAL = destinationString.length();

	if (DAL>255)
	{
	    throw new GsmTerminalFormatException("Destination address length exceeds 255 digits.");
	}

	// Type-of-address octet: bit 7 set, TON in bits 4-6, NPI in bits 0-3; example: TON 1 and NPI 1
	// give 0x91.
	byte DAT = (byte) (0x80 | (byte) (TON << 4) | (byte) NPI);

	byte[] tbcdDestination = CDRTools.stringToTBCDByteArray(destinationString);

	// A zero SCA length octet leaves out the service-centre address, so the terminal uses its
	// stored one, which encodeServiceCenterNumberRequest can set.
	byte SCA = (byte)0x00;

	byte PID = (byte)0x00;

	//replace short message if needed.
	try
	{
	    if (message.getBoolean(Prop.REPLACE_EXISTING))
	    {
		PID = (byte)0x47;
	    }
	}
	catch (PropertyNotFoundException pnfe)
	{
	}

	try
	{
	    // An explicit protocol identifier overrides the replace flag.
	    PID = message.getByte(SMSProp.SMS_PROTOCOL_IDENTIFIER);
	}
	catch (PropertyNotFoundException pnfe)
	{
	}

	//Data Coding Scheme
	try
	{
	    // An explicit coding scheme replaces the computed DCS without repacking UD, so it has to
	    // describe the encoding chosen above.
	    DCS = message.getByte(SMSProp.SMS_DATA_CODING_SCHEME);
	}
	catch (PropertyNotFoundException pnfe)
	{
	}

	// Five fixed octets (SCA, first octet, MR, DAL, DAT), then the address, PID, DCS, the validity
	// period if any, UDL and UD.
	byte[] pdu = new byte[5 + tbcdDestination.length + 1 + 1 + VP.length + 1 + UD.length];

	int count=0;

	pdu[count++]=SCA;
	pdu[count++]=fo;
	pdu[count++]=MR;
	pdu[count++]=(byte)DAL;
	pdu[count++]=DAT;

	System.arraycopy(tbcdDestination, 0, pdu, count, tbcdDestination.length);
	count+=tbcdDestination.length;

	pdu[count++]=PID;
	pdu[count++]=DCS;

	System.arraycopy(VP, 0, pdu, count, VP.length);
	count+=VP.length;

	pdu[count++]=(byte)UDL;
	System.arraycopy(UD, 0, pdu, count, UD.length);
	count+=UD.length;

	// Each octet becomes two lowercase hex digits, high nibble first.
	StringBuffer pduString = new StringBuffer();
	for (int i = 0; i<pdu.length; i++)
	{
	    pduString.append(Character.forDigit((pdu[i]>>>4)&0xf,16));
	    pduString.append(Character.forDigit(pdu[i]&0xf,16));
	}

	// Ctrl-Z (0x1A) ends the PDU text for the terminal.
	pduString.append('\u001a');

	return(new GsmTerminalRequest(pduString.toString()));
    }
    
    @Override
    GsmTerminalRequest encodeMessageSendRequest(Message message, Address address) throws GsmTerminalFormatException
    {
	GsmTerminalRequest request = encodeMessageDataRequest(message, address);
	// The data request holds two hex characters per PDU octet plus Ctrl-Z. Subtracting 3 and
	// halving drops Ctrl-Z and the SCA octet, which the AT+CMGS length excludes. Example: a
	// 20-octet PDU gives 41 characters and "AT+CMGS=19\r".
	GsmTerminalRequest result = new GsmTerminalRequest(new StringBuffer().append("AT+CMGS=").append((request.getBytes().length - 3)/2).append("\r").toString());
	return result;
    }
    
    @Override
    GsmTerminalRequest encodeServiceCenterNumberRequest(Address SCA) throws GsmTerminalFormatException
    {
	SMSAddress address;
	try
	{
	    address = SMSAddress.fromAddress(SCA);
	}
	catch (InvalidAddressFormatException iafe)
	{
	    throw new GsmTerminalFormatException(new StringBuffer().append("Problems encoding the Service Center Address: ").append(iafe.toString()).toString());
	}

	// The type is sent as a decimal number; example: TON 1 and NPI 1 give 0x91, written 145.
	int SCAT = (int)(0x80 | (address.getTON()<<4) | (address.getNPI()));

	return(new GsmTerminalRequest(new StringBuffer().append("AT+CSCA=\"").append(address.getAddress()).append("\",").append(SCAT).append("\r").toString()));
    }
    
    /**
     * +CNMI=2,1,0,2,1 makes the terminal announce stored messages with +CMTI and status reports
     * with +CDSI, which readResponse returns as unsolicited events.
     */
    @Override
    GsmTerminalRequest encodeTerminalInitRequest()
    {
	// set syntax to PDU, enable unsolicited result codes
	return(new GsmTerminalRequest("AT +CMGF=0; +CNMI=2,1,0,2,1\r"));
    }
    
    /**
     * The vendor, model and revision queries are the standard +CGMI, +CGMM and +CGMR commands;
     * readResponse returns each answer as the text before OK.
     */
    @Override
    GsmTerminalRequest encodeTerminalVendorRequest()
    {
	return(new GsmTerminalRequest("AT+CGMI\r"));
    }
    
    @Override
    GsmTerminalRequest encodeTerminalModelRequest()
    {
	return(new GsmTerminalRequest("AT+CGMM\r"));
    }
    
    @Override
    GsmTerminalRequest encodeTerminalRevisionRequest()
    {
	return(new GsmTerminalRequest("AT+CGMR\r"));
    }
    
    /**
     * Logs the whole request text, then writes its bytes in one call; a null stream is reported as
     * a closed stream.
     */
    @Override
    void writeRequest(GsmTerminalRequest request, OutputStream os) throws IOException
    {
	serviceContext.logEvent(55, new StringBuffer().append("Writing the request: [").append(new String(request.getBytes())).append("]...").toString());

	if (os != null)
	{
	    os.write(request.getBytes());
	    serviceContext.logEvent(55, "Request written.");
	}
	else
	{
	    throw new IOException("Stream has been closed.");
	}
    }
    
    /**
     * Collects bytes until the text read so far holds a complete marker. After every byte the
     * markers are checked in this order: OK (status 1), ERROR (2), RING (discarded), +CMTI or
     * +CDSI with their CRLF (6), the "> " prompt (3), and +CMS with its CRLF (5).
     */
    @Override
    GsmTerminalResponse readResponse(InputStream is) throws IOException, GsmTerminalFormatException
    {
	byte buffer[] = new byte[RESPONSE_BUFFER];

	int index=0;

	while(index<RESPONSE_BUFFER)
	{	
	    if (is!=null)
	    {
		// At end of stream, read returns -1, which ends the read with an IOException.
		byte ch = (byte)is.read();
		if (ch == -1)
		{
		    throw new IOException("EOF reached while reading the request.");
		}
						
		buffer[index]=ch;
		index++;

		// The text is rebuilt from the whole buffer each time, so a marker split across reads is
		// still found.
		String bufferString = new String(buffer,0,index);

		int indexOfOK	  = bufferString.indexOf(OK);
		int indexOfERROR	= bufferString.indexOf(ERROR);
		int indexOfRING	 = bufferString.indexOf(RING);
		int indexOfCMTI	 = bufferString.indexOf(CMTI);
		int indexOfCDSI	 = bufferString.indexOf(CDSI);
		int indexOfCMS	  = bufferString.indexOf(CMS);
		int indexOfPROMPT  = bufferString.indexOf(PROMPT);

		// The returned text is everything before OK, for example a +CMGL listing or an
		// identification answer.
		if (indexOfOK >= 0)
		{
		    serviceContext.logEvent(55, "OK response received.");
		    serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
		    return new GsmTerminalResponse(bufferString.substring(0, indexOfOK), 1);
		}

		if (indexOfERROR >= 0)
		{
		    serviceContext.logEvent(55, "ERROR response received.");
		    serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
		    return new GsmTerminalResponse(bufferString.substring(0, indexOfERROR), 2);
		}

		// RING is an incoming call, not a reply: the buffer is cleared and reading goes on, so the
		// bytes before it are dropped.
		if (indexOfRING >= 0)
		{
		    serviceContext.logEvent(55, "RING response received.");
		    serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
		    Arrays.fill(buffer, 0, index, (byte)0);
		    index = 0;
		    continue;
		}

		// An unsolicited +CMTI or +CDSI is returned only once its CRLF has arrived; until then
		// reading continues. Example: +CMTI: "SM",3 followed by CRLF returns : "SM",3.
		if (indexOfCMTI >= 0)
		{
		    int indexOfCRLF = bufferString.indexOf(CRLF, indexOfCMTI);

		    if (indexOfCRLF >= 0)
		    {
			serviceContext.logEvent(55, "CMTI response received.");
			serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
			return new GsmTerminalResponse(bufferString.substring(indexOfCMTI + CMTI.length(), indexOfCRLF), 6);
		    }
		    continue;
		}

		if (indexOfCDSI >= 0)
		{
		    int indexOfCRLF = bufferString.indexOf(CRLF, indexOfCDSI);

		    if (indexOfCRLF >= 0)
		    {
			serviceContext.logEvent(55, "CDSI response received.");
			serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
			return new GsmTerminalResponse(bufferString.substring(indexOfCDSI + CDSI.length(), indexOfCRLF), 6);
		    }
		    continue;
		}

		// The prompt carries no text; it signals that the terminal is waiting for the PDU ended by
		// Ctrl-Z.
		if (indexOfPROMPT >= 0)
		{
		    serviceContext.logEvent(55, "PROMPT response received.");
		    serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
		    return new GsmTerminalResponse("", 3);
		}

		// A +CMS line without its CRLF yet goes on to the next byte like any other incomplete
		// text. The returned text starts after "+CMS", so +CMS ERROR: 500 gives " ERROR: 500"; it
		// does not match ERROR because ": 500" follows that word.
		if (indexOfCMS >= 0)
		{
		    int indexOfCRLF = bufferString.indexOf(CRLF, indexOfCMS);

		    if (indexOfCRLF >= 0)
		    {
			serviceContext.logEvent(55, "CMS response received.");
			serviceContext.logEvent(55, new StringBuffer().append("Response buffer dump: ").append(bufferString).toString());
			return new GsmTerminalResponse(bufferString.substring(indexOfCMS + CMS.length(), indexOfCRLF), 5);
		    }
		}
	    }
	    else
	    {
		throw new IOException("Stream has been closed.");
	    }
	}
		
	// Reached only when 65536 bytes hold no complete marker.
	throw new GsmTerminalFormatException("Response is too long.");
    }
    
    /**
     * Writes two decimal digits as swapped semi-octets: tens in the low nibble, units in the high
     * nibble. Example: 23 gives 0x32. Values over 99 keep the last two digits. A negative value
     * sets bit 3 and encodes its absolute value, so -4 gives 0x48.
     */
    private final byte encodeDecimalToSNByte(int value)
    {
	byte result = (byte)0x00;

	if (value>99)
	{
	    value -= (value/100)*100;
	}

	if (value<0)
	{
	    result = (byte)(result | 0x08);
	    value = -value;
	}

	result = (byte)(result | ((byte)(value/10) & 0xf));
	value -= (value/10) * 10;
	result = (byte) (result | (((byte)(value & 0xf)) << 4));

	return(result);
    }
    
    /**
     * Parses one hex PDU, consuming messagePDU from the front. The optional service-centre address
     * comes first, then the first octet, whose low two bits pick SMS-DELIVER (0) or
     * SMS-STATUS-REPORT (2); any other type throws. Delivered messages get sender, timestamp, PID,
     * DCS and content, while status reports get the recipient's delivery status and the message
     * reference as an extra correlation ID. Properties set before a failure stay on the message.
     */
    private final void decodePdu(Message message,StringBuffer messagePDU, Address terminalAddress) throws GsmTerminalFormatException
    {
	Calendar dt;
	int mr;
	int RA_len;
	Address RA;
	byte FO;
	byte MTI;
	int SCA_length;
	byte SCA_type;
	String smsc;

	// The SCA length counts octets including the type octet, so a value of 7 leaves 6 octets of
	// digits; 0 means no address follows.
	SCA_length = readUnsignedHexByte(messagePDU);
	if (SCA_length > 0) {
	    SCA_type = readHexByte(messagePDU);
	    smsc = readHexString(
                messagePDU, SCA_length - 1
                );
	    message.setPropertySet(SMSProp.SMS_SERVICE_CENTER_ADDRESS, decodeAddress(SCA_type, smsc));
	}
	FO = readHexByte(messagePDU);
	MTI = (byte)(FO & 0x3);
	switch(MTI) {
          case 0: // SMS-Deliver
          {
              if ((FO & 0x80) != 0)
              {
                  message.setBoolean(SMSProp.SMS_SERVICE_CENTER_REPLY_PATH, true);
              }

            // 0x40 in the first octet says the user data starts with a header.
            boolean udhExists = ((FO & 0x40) != 0);

            // The originator length counts digits, so the octet count is rounded up; example: 11
            // digits take 6 octets.
            int oaLength = readUnsignedHexByte(messagePDU);
            byte oaType = readHexByte(messagePDU);
            String oa	= readHexString(messagePDU, oaLength % 2 == 1? oaLength/2 + 1 : oaLength/2);
            byte pid = readHexByte(messagePDU);
            byte dcs = readHexByte(messagePDU);
            Calendar timestamp = readTimestamp(messagePDU);
            message.setDate(Prop.MESSAGE_RECEIVED_TIMESTAMP, timestamp.getTime());
            // UDL is in septets for GSM 7-bit data and in octets for 8-bit and UCS2, as the cases
            // below read it.
            int udl = readUnsignedHexByte(messagePDU);
            message.setPropertySetArray(Prop.FROM,new Address[]{decodeAddress(oaType, oa)});
            message.setPropertySetArray(Prop.TO,new Address[]{terminalAddress});
            // PIDs 0x41 to 0x47 are the replace types and are mirrored back as REPLACE_EXISTING,
            // matching the 0x47 that the encoder sends.
            message.setByte(SMSProp.SMS_PROTOCOL_IDENTIFIER,pid);

            // replace short message types
            if (pid >= (byte)0x41 && pid <= (byte)0x47)
            {
                message.setBoolean(Prop.REPLACE_EXISTING, true);
            }

            message.setByte(SMSProp.SMS_DATA_CODING_SCHEME,dcs);
            // user data, by alphabet
			
            switch(dcs & 0xc)
            {

              // Bits 2 and 3 of DCS pick the alphabet: 0 is GSM 7-bit, 4 is 8-bit data and 8 is
              // UCS2. With both bits set, no case matches and no content is set.
              case 0: //GSM7 alphabet

                // The packed octets are the septet bits rounded up; example: udl 160 gives 140
                // octets.
                int udLength = (udl * 7)/8 ;
                if ((udl * 7)%8 != 0)
                {
                    udLength++;
                }
                String ud = readHexString(messagePDU, udLength);
                // Hex left over after the user data means the PDU and its declared length
                // disagree, so the content is left unset.
                if (messagePDU.length() > 0)
                {
                    break;
                }
                else
                {
                    byte[] udByteArray = decodeHexString(ud);
                    int udByteArrayLength = udByteArray.length;
                    BitSet compressedUDBitSet = new BitSet(udByteArrayLength * 8);

                    // collect the bits of the packed user data
                    for (int i=0;i<udByteArrayLength;i++)
                    {
                        // Bit k of octet i goes to position 8*i+k, least significant first, the
                        // reverse of the encoder's packing.
                        for (int j=8;j>0;j--)
                        {
                            if (((udByteArray[i] >>> (8-j)) & 0x01) == 1)
                            {
                                compressedUDBitSet.set(i*8+(8-j));
                            }
                        }
                    }

                    // convert to a byte array
                    byte[] uncompressedUDByteArray = new byte[udl];
                    // Only udl septets are taken, so fill bits in the last octet are ignored;
                    // position i lands in septet i/7 at bit i%7. Example: 0xE8 0x34 with udl 2
                    // gives 0x68 0x69.
                    int compressedUDBitSetLength = udl * 7;
                    for (int i=0; i<compressedUDBitSetLength; i++)
                    {
                        if (compressedUDBitSet.get(i))
                        {
                            uncompressedUDByteArray[i / 7] |= (byte) (1 << (i - ((i / 7) * 7)));
                        }

                    }

                    // With a header, its octets are copied as hex straight from the packed data,
                    // and the septets it occupies, fill bits included, are dropped from the text.
                    if (udhExists)
                    {
                        if (ud.length() < 2)
                        {
                            throw new GsmTerminalFormatException("Not enought data to parse the UDH.");
                        }
                        // Example: a 5-octet header plus its length octet is 48 bits, padded to 7
                        // septets, so skip is 7.
                        int udh_len=Integer.parseInt(ud.substring(0, 2), 16)  ;
                        // The header and its length octet are padded to whole septets.
                        int skip = ((udh_len + 1) * 8 + 6) / 7;
                        // Both the header hex and the skipped septets have to fit in the data
                        // read.
                        if (udh_len*2+2 > ud.length() || uncompressedUDByteArray.length < skip)
                        {
                            throw new GsmTerminalFormatException("UDH length exceeds the user data length.");
                        }
                        String udh_pre = ud.substring(2, udh_len*2+2);
                        message.setBytes(SMSProp.SMS_UDH_PREENCODED, decodeHexString(udh_pre));
                        int nonUDHDataLen = uncompressedUDByteArray.length - skip;
                        byte[] tmp = new byte[nonUDHDataLen];
                        System.arraycopy(uncompressedUDByteArray, skip, tmp, 0, nonUDHDataLen);
                        uncompressedUDByteArray = tmp;
                    }

                    try
                    {
                        // A text the charset cannot map is left without content, because the
                        // exception is dropped.
                        message.setString(Prop.TEXT_CONTENT, gsmCharset.toString(uncompressedUDByteArray, false));
                        message.setString(Prop.CONTENT_TYPE, "text/plain");
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                    }
                    break;
                }


              // For 8-bit data udl counts octets; readUserDataHeader consumes the header and
              // reduces udl to the content length.
              case 4:	//8bit binary

                if (udhExists)
                {
                    udl = readUserDataHeader(message, messagePDU, udl);
                }

                ud = readHexString(messagePDU, udl);
		if (messagePDU.length()>0)
		{
		    break;
		}
		else
		{
		    byte[] uncompressedUDByteArray = decodeHexString(ud);
		    int uncompressedUDByteArrayLength = uncompressedUDByteArray.length;
		    // The content must be exactly udl octets, or it is left unset.
		    if (uncompressedUDByteArrayLength != udl)
			{
				break;
			}
		    message.setBytes(Prop.BINARY_CONTENT, uncompressedUDByteArray);
		    message.setString(Prop.CONTENT_TYPE, "application/x-network365-agora-gsm-binary");
		    break;
		}

              // UCS2 follows the same steps, reading the content as UTF-16BE text.
              case 8: //UCS2

                if (udhExists)
                {
                    udl = readUserDataHeader(message, messagePDU, udl);
                }

                ud = readHexString(messagePDU, udl);
		if (messagePDU.length()>0)
		{
		    break;
		}
		else
		{
		    byte[] uncompressedUDByteArray = decodeHexString(ud);
		    int uncompressedUDByteArrayLength = uncompressedUDByteArray.length;
		    try
		    {
			message.setString(Prop.TEXT_CONTENT, new String(uncompressedUDByteArray, "UTF-16BE"));
			message.setString(Prop.CONTENT_TYPE, "text/plain");
		    }
		    catch (UnsupportedEncodingException uee)
		    {
                    }
		    break;
		}
              default:
            }
	    break;
          }

          // Fields come in this order: message reference, recipient address (length in digits),
          // service-centre timestamp (read and dropped), discharge time and status.
          case 2:  // SMS-STATUS-REPORT
              mr = readUnsignedHexByte(messagePDU);
              RA_len = readUnsignedHexByte(messagePDU);
              byte RA_type = readHexByte(messagePDU);
              String RA_string = readHexString(messagePDU, RA_len % 2 == 1? RA_len/2 + 1 : RA_len/2);
              readTimestamp(messagePDU);//SCTS
              dt = readTimestamp(messagePDU);//DT
              int st = readUnsignedHexByte(messagePDU);
              if ((st & 0x80) == 0x80) {
                  throw new GsmTerminalFormatException("SMS-COMMAND status reports not supported");
              }
              int deliveryStatus;
              // Status 0x00-0x1F maps to 0, 0x20-0x3F to 1 and 0x40-0x7F to 2; example: 0x41 gives
              // 2.
              if ((st & 0x60) == 0x00)
              {
                  deliveryStatus = 0;
              }
              else if ((st &0x60) == 0x20)
              {
                  deliveryStatus = 1;
              }
              else
              {
                  deliveryStatus = 2;
              }
              // The status and discharge time are set on the recipient address, which also becomes
              // FROM and the only DELIVERY_STATUS_RECIPIENTS entry.
              message.setPropertySetArray(Prop.TO, new Address[] {terminalAddress});
              RA = decodeAddress(RA_type, RA_string);
              message.setPropertySetArray(Prop.FROM, new Address[] {RA});
              RA.setInt(Prop.DELIVERY_STATUS, deliveryStatus);
              RA.setDate(Prop.DELIVERY_STATUS_TIMESTAMP, dt.getTime());
              message.setPropertySetArray(Prop.DELIVERY_STATUS_RECIPIENTS, new Address[] {RA});
              // set the correlation ID
              String[]	correlationIDs;
              int len;
              try
              {
                  // The message reference is appended after any existing IDs; after
                  // decodeMessageListResponse this gives, for example, storage index "3" and then
                  // reference "42".
                  String[] tmp = message.getStringArray(Prop.CORRELATION_ID);
                  len = tmp.length+1;
                  correlationIDs = new String[len];
                  System.arraycopy(tmp, 0, correlationIDs, 0, tmp.length);
              }
              catch (PropertyNotFoundException ex)
              {
                  len = 1;
                  correlationIDs = new String[len];
              }
              correlationIDs[len-1] = String.valueOf(mr);
              message.setStringArray(Prop.CORRELATION_ID, correlationIDs);
              message.setString(Prop.CONTENT_TYPE, "message/delivery-status");
              break;
          default: throw new GsmTerminalFormatException("Unsupporeted PDU type.");
	}
    }
    
    /**
     * Reads two hex characters as a signed byte, so "F5" gives -11, and removes them from src.
     */
    private final byte readHexByte(StringBuffer src) throws GsmTerminalFormatException
    {
	if (src.length()<2)
	{
	    throw new GsmTerminalFormatException("Not enought data to parse the byte.");
	}

	byte result = (byte)0;

	result = (byte) Integer.parseInt(src.substring(0, 2), 16);
	src.delete(0, 2);
	return result;
    }
    
    /**
     * Reads the user data header of 8-bit or UCS2 data into SMS_UDH_PREENCODED and returns the
     * user data length left for the content. UDL counts octets including the header and its
     * length octet. Example: UDL 140 and udh_len 5 leave 134.
     */
    private final int readUserDataHeader(Message message, StringBuffer messagePDU, int udl) throws GsmTerminalFormatException
    {
	int udh_len = readUnsignedHexByte(messagePDU);
	// The header must be fully present in the remaining hex and, with its length octet, must fit
	// within udl.
	if (udh_len*2 > messagePDU.length() || udh_len + 1 > udl)
	{
	    throw new GsmTerminalFormatException("UDH length exceeds the user data length.");
	}
	String udh = messagePDU.substring(0, udh_len*2);
	message.setBytes(SMSProp.SMS_UDH_PREENCODED, decodeHexString(udh));
	messagePDU.delete(0, udh_len*2);
	return udl - (udh_len + 1);
    }

    /**
     * Same as readHexByte but returns 0 to 255, for lengths and counts.
     */
    private final int readUnsignedHexByte(StringBuffer src) throws GsmTerminalFormatException
    {
	if (src.length()<2)
	{
	    throw new GsmTerminalFormatException("Not enought data to parse the unsigned byte.");
	}
	int result = (int)0;
	result = Integer.parseInt(src.substring(0, 2), 16);
	src.delete(0, 2);
	return result;
    }
    
    /**
     * length is in octets, so twice as many hex characters are taken; a negative length is
     * rejected.
     */
    private final String readHexString(StringBuffer src, int length) throws GsmTerminalFormatException
    {
	if (length < 0 || src.length()<length*2)
	{
	    throw new GsmTerminalFormatException("Not enought data to parse the String.");
	}

	String result = src.substring(0, length*2);
	src.delete(0, length*2);
	return result;
    }
    
    /**
     * Reads seven semi-octet octets: year (added to 2000), month (minus 1 for Calendar), day,
     * hour, minute, second and zone.
     */
    private final Calendar readTimestamp(StringBuffer src) throws GsmTerminalFormatException
    {
	Calendar result = Calendar.getInstance();
	result.set(
            decodeSNByteToDecimal(readHexByte(src))+2000,
            decodeSNByteToDecimal(readHexByte(src))-1,
            decodeSNByteToDecimal(readHexByte(src)),
            decodeSNByteToDecimal(readHexByte(src)),
            decodeSNByteToDecimal(readHexByte(src)),
            decodeSNByteToDecimal(readHexByte(src))
            );
	byte tz = readHexByte(src);
	// Bit 3 of the zone octet is the sign and the rest is quarter hours. Example: 0x4A is negative
	// and 0x42 decodes to 24, giving -360 minutes. DST is zeroed so the zone alone sets the
	// offset.
	result.set(Calendar.ZONE_OFFSET, ((tz & 0x08) != 0 ? -1 : 1)*decodeSNByteToDecimal((byte)(tz & 0xf7))*15*60000);
	result.set(Calendar.DST_OFFSET, 0);
	return result;
    }
    
    /**
     * Bits 4-6 of the type octet give TON and bits 0-3 give NPI; example: 0x91 gives TON 1 and NPI
     * 1.
     */
    private final Address decodeAddress(byte addressType, String addressTBCD) throws GsmTerminalFormatException
    {
	return(new SMSAddress(CDRTools.tbcdStringToString(addressTBCD),(int)((addressType & 0x70) >>> 4),(int)(addressType & 0xf)).toAddress());
    }
    
    /**
     * Odd-length text is rejected. Even positions fill the high nibble and odd ones the low
     * nibble, so "3F" gives 0x3F.
     */
    private final byte[] decodeHexString(String s) throws GsmTerminalFormatException
    {
	int sLength = s.length();

	if ((sLength % 2)!=0)
	{
	    throw new GsmTerminalFormatException("Can not convert String - bad format.");
	}
		
	byte result[] = new byte[sLength/2];

	for (int i = 0; i<sLength; i++)
	{
	    result[i/2] |= ((byte)Character.digit(s.charAt(i) , 16)) << (4*((i+1)%2));
	}

	return(result);
    }
    
    /**
     * Inverse of encodeDecimalToSNByte: the low nibble is tens and the high nibble units; example:
     * 0x42 gives 24. The sign bit is not handled here, so readTimestamp masks it first.
     */
    private final int decodeSNByteToDecimal(byte value)
    {
	int result = ((((int)value)&0xf)*10);
	result += (((((int)value)>>>4)&0xf));

	return(result);
    }
    
}
