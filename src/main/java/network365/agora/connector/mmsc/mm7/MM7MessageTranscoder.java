/*
 * Converts messages between the platform's Message/PropertySet form and the Openwave MM7 request
 * and response objects. On the outgoing side, encodeSubmitRequest builds a SubmitRequest by
 * calling the small encode helpers; they read one property each and fall back to a default when it
 * is absent, while encodeMessageContent turns text, binary and DRM-protected parts into a
 * multipart/related MIME body. On the incoming side, each decodeXxx request or response method
 * writes a fixed message-type code and copies fields through single-field decode helpers, throwing
 * MM7TranscoderException when a mandatory field is missing. The only state shared between calls is
 * the static character-set list, which is filled once under a lock. The same integer codes are
 * used in both directions, for example address type 1 for a number, 2 for email and 3 for a short
 * code.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.content.ContentException;
import com.openwave.mms.mm7.APIException;
import com.openwave.mms.mm7.AddressType;
import com.openwave.mms.mm7.FaultResponse;
import com.openwave.mms.mm7.Recipient;
import com.openwave.mms.mm7.SubmitRequest;
import com.openwave.mms.mm7.SubmitResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.mm7.MM7Prop;
import network365.agora.api.extensions.mm7.MMSAddress;
import network365.agora.api.extensions.mm7.MMSProp;

/**
 * Instances keep no fields of their own, so one transcoder can serve many messages; the only
 * shared data is the static character-set list.
 */
public class MM7MessageTranscoder {
	/**
	 * Holds the supported character-set names, sorted case-insensitively by setSupportedEncodings
	 * so that encodeTextContent can binary-search it with the same comparator.
	 */
	private static LinkedList list = new LinkedList();
	/**
	 * Used by encodeTextContent whenever a part's character set is absent, empty or not found in
	 * the list.
	 */
	private static String DEFAULT_CHAR_SET = "iso-8859-1";
	
	/**
	 * Builds an Openwave Recipient from one address property set. The set must pass
	 * MMSAddress.isAddressType and carry ADDRESS, or InvalidAddressFormatException is thrown.
	 */
	private Recipient fromAddress(PropertySet propAddress) throws InvalidAddressFormatException{
		
		if (!MMSAddress.isAddressType(propAddress)){
			throw new InvalidAddressFormatException();
		}
		
		try{
			if (!propAddress.containsProperty(Prop.ADDRESS)){
				throw new InvalidAddressFormatException();
			}
			else{
				String address = propAddress.getString(Prop.ADDRESS);
				int recipientTypeValue = 0;
				int addressTypeValue = 0;
				Recipient.Type type=null;
				AddressType address_type=null;
				
				// RECIPIENT_TYPE maps 0 to TO, 1 to CC and 2 to BCC. When it is absent or holds
				// any other value, type stays null and is passed to the Recipient constructor as
				// null.
				if (propAddress.containsProperty(Prop.RECIPIENT_TYPE)){
					recipientTypeValue = propAddress.getInt(Prop.RECIPIENT_TYPE);
					switch (recipientTypeValue) {
					case 0: 
						type =  Recipient.Type.TO;
						break;
					case 1: 
						type = Recipient.Type.CC;
						break;
					case 2: 
						type = Recipient.Type.BCC;
						break;
					}
				}
				
				// MM_ADDRESS_TYPE maps 1 to NUMBER, 2 to EMAIL and 3 to SHORTCODE, which is the
				// reverse of decodeSenderAddressType. Any other value leaves address_type null.
				if (propAddress.containsProperty(MMSProp.MM_ADDRESS_TYPE)){
					addressTypeValue = propAddress.getInt(MMSProp.MM_ADDRESS_TYPE);
					switch (addressTypeValue){
					case 1: 
						address_type = AddressType.NUMBER;
						break;
					case 2: 
						address_type =  AddressType.EMAIL;
						break;
					case 3: 
						address_type =  AddressType.SHORTCODE;
						break;
					}
				}
				
				// If the Recipient constructor raises APIException, InvalidAddressFormatException
				// is thrown to the caller.
				Recipient recipient = null;
				try {
					recipient = new Recipient(type,address_type,address);
				} catch (APIException e) {
					e.printStackTrace();
					throw new InvalidAddressFormatException();
				}
				
					return recipient;
			}
			
		}
		catch(PropertyNotFoundException e) {
			// A getter that fails after containsProperty said the property was there is also
			// reported as a bad address format.
			throw new InvalidAddressFormatException();
		}
	}
	
	/**
	 * transactionID (in MM7_submit.REQ object)
	 */
	public String encodeTransactionID(PropertySet props){
		String transID = "";
		// Returns "" both when the property is absent and when reading it fails, so callers cannot
		// tell those two cases apart.
		if (props.containsProperty(MM7Prop.TRANSACTION_ID)){
			try {
				transID = props.getString(MM7Prop.TRANSACTION_ID);
			} catch (PropertyNotFoundException e){
				//do nothing
			}
		}
		return transID;
	}

	/**
	 * VASPID (in MM7_submit.REQ object)
	 * 
	 * If the MM message does not contain a VASP_ID then set a default value to 'mdp'
	 */
	public String encodeVASPID(PropertySet props){
		String vaspid = "";
		// The 'mdp' default applies only when the property is absent; a VASP_ID that is present
		// but cannot be read as a string yields "".
		if (props.containsProperty(MM7Prop.VASP_ID)){
			try {
				vaspid = props.getString(MM7Prop.VASP_ID);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}else {
			vaspid = "mdp";
		}
		return vaspid;
	}

	/**
	 * VASID (In MM7_submit.REQ object)
	 */
	public String encodeVASID(PropertySet props){
		String vasid = "";
		if (props.containsProperty(MM7Prop.VAS_ID)){
			try {
				vasid = props.getString(MM7Prop.VAS_ID);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return vasid;
	}

	/**
	 * MM7 Message Type (In MM7_submit.REQ object)
	 */
	public String encodeMessageType(PropertySet props){
		String messageType = "";
		if (props.containsProperty(MM7Prop.MESSAGE_TYPE)){
			try {
				// Only code 0 is accepted. Any other stored value throws an unchecked
				// IllegalArgumentException, which the catch below does not handle, while an absent
				// property yields "".
				int msgType = props.getInt(MM7Prop.MESSAGE_TYPE);
				switch (msgType){
					case 0: messageType = "MM7_SUBMIT_REQ"; break;
					default: throw new IllegalArgumentException("Not a valid message type");
				}
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return messageType;
	}

	/**
	 * Service Code (In MM7_submit.REQ object)
	 */
	public String encodeServiceCode(PropertySet props){
		String serviceCode = "";
		if (props.containsProperty(MM7Prop.SERVICE_CODE)){
			try {
				serviceCode = props.getString(MM7Prop.SERVICE_CODE);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return serviceCode;
	}
	
	/**
	 * Linked ID (In MM7_submit.REQ object)
	 */
	public String encodeLinkedID(PropertySet props){
		String linkedid = "";
		if (props.containsProperty(MM7Prop.LINKED_ID)){
			try {
				linkedid = props.getString(MM7Prop.LINKED_ID);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return linkedid;
	}

	/**
	 * Message class (In MM7_submit.REQ object)
	 */
	public SubmitRequest.MessageClass encodeMessageClass(PropertySet props){
		// Returns null when MESSAGE_CLASS is absent, but maps any unknown number to PERSONAL; for
		// example, 7 gives PERSONAL.
		SubmitRequest.MessageClass msgCls = null;
		if (props.containsProperty(MM7Prop.MESSAGE_CLASS)){
			try {
				int mc = props.getInt(MM7Prop.MESSAGE_CLASS);
				switch (mc){
					case 0: msgCls =  SubmitRequest.MessageClass.PERSONAL; break;
					case 1: msgCls =  SubmitRequest.MessageClass.INFORMATIONAL; break;
					case 2: msgCls =  SubmitRequest.MessageClass.ADVERTISEMENT; break;
					case 3: msgCls =  SubmitRequest.MessageClass.AUTO; break;
					default:  msgCls =  SubmitRequest.MessageClass.PERSONAL;
				}
			} catch (PropertyNotFoundException e) {
				// do nothing
			}
		}
		return msgCls;
	}

	/**
	 * Reply Charging Size (In MM7_submit.REQ object)
	 */
	public int encodeReplyChargingSize(PropertySet props){
		int size = 0;
		if (props.containsProperty(MM7Prop.REPLY_CHARGING_SIZE)){
			try {
				size = props.getInt(MM7Prop.REPLY_CHARGING_SIZE);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return size;
	}

	/**
	 * Subject (In MM7_submit.REQ object)
	 */
	public String encodeSubject(PropertySet props){
		String subject = "";
		if (props.containsProperty(Prop.SUBJECT)){
			try {
				subject = props.getString(Prop.SUBJECT);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return subject;
	}

	/**
	 * Read Reply
	 */
	public boolean encodeReadReply(PropertySet props){
		boolean rr = false;
		if (props.containsProperty(MM7Prop.READ_REPLY)){
			try {
				rr = props.getBoolean(MM7Prop.READ_REPLY);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return rr;
	}

	/**
	 * Distribution Indicator (In MM7_submit.REQ object)
	 */
	public boolean encodeDistributionIndicator(PropertySet props){
		boolean ind = false;
		if (props.containsProperty(MM7Prop.DISTRIBUTION_INDICATOR)){
			try {
				ind = props.getBoolean(MM7Prop.DISTRIBUTION_INDICATOR);
			} catch (PropertyNotFoundException e) {
				//do nothing
			}
		}
		return ind;
	}


	/**
	 * Charged Party
	 */
	public SubmitRequest.ChargedParty encodeChargedParty(PropertySet props){
		// NEITHER is both the default and the result for any value outside 0 to 3; for example, 5
		// gives NEITHER.
		SubmitRequest.ChargedParty party = SubmitRequest.ChargedParty.NEITHER;
		if (props.containsProperty(MM7Prop.CHARGED_PARTY)){
			try {
				int cp = props.getInt(MM7Prop.CHARGED_PARTY);
				switch (cp){
					case 0: party =  SubmitRequest.ChargedParty.SENDER; break;
					case 1: party =  SubmitRequest.ChargedParty.RECIPIENT; break;
					case 2: party =  SubmitRequest.ChargedParty.BOTH; break;
					case 3: party =  SubmitRequest.ChargedParty.NEITHER; break;
				}

			} catch (PropertyNotFoundException e) {
				//Do nothing
			}
		}
		return party;
	}

	/**
	 * Priority
	 */
	public SubmitRequest.Priority encodePriority(PropertySet props){
		SubmitRequest.Priority priority = SubmitRequest.Priority.NORMAL;
		if (props.containsProperty(Prop.PRIORITY)){
			try {
				int pr = props.getInt(Prop.PRIORITY);
				// Only the end values are mapped: 0 gives LOW, 9 gives HIGH, and anything else,
				// such as 5, gives NORMAL. decodePriority writes exactly these stored values.
				switch (pr){
					case 0: priority =  SubmitRequest.Priority.LOW; break;
					case 9: priority =  SubmitRequest.Priority.HIGH; break;
					default: priority = SubmitRequest.Priority.NORMAL;
				}
			} catch (PropertyNotFoundException e) {
				//Do Nothing
			}
		}
		return priority;
	}

	/**
	 * Delivery Date
	 */
	public Calendar encodeEarliestDeliveryTime(PropertySet props){
		// Without DELIVERY_DATE, the calendar returned holds the current time, not null.
		Calendar cal = Calendar.getInstance();
		if (props.containsProperty(Prop.DELIVERY_DATE)){
			try {
				Date date = props.getDate(Prop.DELIVERY_DATE);
				cal.setTime(date);
			} catch (PropertyNotFoundException e) {
				//Do Nothing
			}
		}
		return cal;
	}

	/**
	 * Destination Addresses
	 */
	public Vector encodeDestinationAddresses(Message msg) throws MM7TranscoderException{
		ArrayList toAddrs = new ArrayList();
		ArrayList ccAddrs = new ArrayList();
		ArrayList bccAddrs = new ArrayList();
		Vector mmsAddrs = new Vector();
		
		// sortAddresses fills the three lists in place, and they are then joined in to, cc, bcc
		// order, so the Vector lists all TO recipients first.
		sortAddresses(msg,toAddrs,ccAddrs,bccAddrs);
		
		mmsAddrs.addAll(toAddrs);
		mmsAddrs.addAll(ccAddrs);
		mmsAddrs.addAll(bccAddrs);
		return mmsAddrs;
	}

	/**
	 * Sorts out the addresses according to type
	 * @param msg
	 * @param to
	 * @param cc
	 * @param bcc
	 * @throws MM7TranscoderException
	 */
	private void sortAddresses(Message msg, ArrayList to,ArrayList cc,ArrayList bcc) throws MM7TranscoderException{
		Recipient recipient=null;
		// An address without ADDRESS_TYPE, like any non-MMS address, is skipped. Any other
		// PropertyNotFoundException is reported as an MM7TranscoderException.
		try{
			// Only entries under Prop.TO are read. CC and BCC placement comes from each entry's
			// own RECIPIENT_TYPE, and entries whose ADDRESS_TYPE is not exactly "MMS" are left
			// out.
			if (msg.containsProperty(Prop.TO)){
				PropertySet[] toAddrs = msg.getPropertySetArrayReadOnly(Prop.TO);
				for (int i = 0; i < toAddrs.length; i++) {
					if (!toAddrs[i].containsProperty(Prop.ADDRESS_TYPE)
							|| !toAddrs[i].getString(Prop.ADDRESS_TYPE).equals("MMS")) continue;
					recipient = fromAddress(toAddrs[i]);
					// A RECIPIENT_TYPE of 1 goes to cc and 2 goes to bcc. Any other value, such as
					// 0 or 4, and an absent type both go to to.
					if (toAddrs[i].containsProperty(Prop.RECIPIENT_TYPE)){
						int type = toAddrs[i].getInt(Prop.RECIPIENT_TYPE);
						switch (type) {
							case 1:	cc.add(recipient);break;	
							case 2:	bcc.add(recipient);break;
							default: to.add(recipient);
						}
					}
					else to.add(recipient);
				}
			}
		
		} catch(PropertyNotFoundException e){
			throw new MM7TranscoderException("Address type not specified");
		} catch(InvalidAddressFormatException e){
			throw new MM7TranscoderException("Invalid Address Format");
		}
	}

	/**
	 * Creates a MM7 Submit Request
	 * 
	 * @param	message		The message to be sent 
	 * @return	message			As an MM7 submit Request	
	 * @throws	MM7TranscoderException
	 */
	public SubmitRequest encodeSubmitRequest(Message message)throws MM7TranscoderException{
		// Fills only recipients, transaction ID, VASP ID, content and subject, in that order. A
		// failure at any step discards the request, and the library's checked exceptions are
		// rewrapped with their messages.
		SubmitRequest subReq = new SubmitRequest();
		try {
			subReq.addRecipients(encodeDestinationAddresses(message));
			subReq.setTransactionID(encodeTransactionID(message));
			subReq.setVaspID(encodeVASPID(message));
			subReq.setContent(encodeMessageContent(message));
			subReq.setSubject(encodeSubject(message));
		} catch (ContentException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (MessagingException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (IOException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (APIException e) {
			throw new MM7TranscoderException(e.getMessage());
		}		
		return subReq;
	}

	/**
	 * Returns the character set and the text content joined as "charset:content".
	 * @param props
	 * @return
	 */
	public String encodeTextContent(PropertySet props){
		String content = "";
		String charSet = "";
		
		// The list must be filled and sorted before the binarySearch below; the call returns at
		// once once that has happened.
		setSupportedEncodings();
		
		if (props.containsProperty(Prop.TEXT_CONTENT)){
			try {
				content = props.getString(Prop.TEXT_CONTENT);
				if (props.containsProperty(Prop.CHARACTER_SET)){
					charSet = props.getString(Prop.CHARACTER_SET);
				}
				// The set is matched case-insensitively, so "utf-8" is kept as given. A name not
				// in the list, such as "KOI8-R", or a missing one is replaced with "iso-8859-1".
				if (("".equals(charSet)) || (charSet == null) || Collections.binarySearch(list,charSet,String.CASE_INSENSITIVE_ORDER) < 0)
					charSet = MM7MessageTranscoder.DEFAULT_CHAR_SET;
			} catch (PropertyNotFoundException e) {
				//do Nothing
			}
			
		}
		// For example, text "Hi: there" with set "UTF-8" gives "UTF-8:Hi: there". Callers split at
		// the first ':', because no listed set name contains one. Without TEXT_CONTENT, the result
		// is just ":".
		return charSet + ":" + content;
	}

	/**
	 * Writes the binary part content to a temporary file and returns it as a body part.
	 * @param props
	 * @param fileName
	 * @return
	 * @throws MM7TranscoderException
	 */
	public MimeBodyPart encodeBinaryContent(PropertySet props, String fileName) throws MM7TranscoderException{
		MimeBodyPart part = new MimeBodyPart();
		try {
			if (props.containsProperty(Prop.BINARY_CONTENT)){
				byte[] content = props.getBytes(Prop.BINARY_CONTENT);
				
				// The fileName argument is replaced by the part's own FILE_NAME property, so the
				// value passed in by the caller has no effect here.
				fileName = props.getString(MMSProp.FILE_NAME);
				// Returns null, not an empty part, when the bytes are null or the file name is
				// empty.
				if (content == null || (fileName.equals(""))) return null;
				// The name is split at the first '.'. For example, "photo.v1.jpg" gives prefix
				// "photo" and suffix ".v1.jpg", and createTempFile puts generated characters
				// between them. A name with no '.' makes substring throw
				// StringIndexOutOfBoundsException. createTempFile rejects a prefix shorter than
				// three characters, so the prefix of "a.jpg" is padded with '_'.
				String name = fileName.substring(0,fileName.indexOf('.'));
				while (name.length() < 3) {
					name += "_";
				}
				String extension = fileName.substring(fileName.indexOf('.'));
				File file = File.createTempFile(name,extension);
				
							
				// The temporary file names the part and, by its extension, types it. The bytes are
				// served from memory, so the file is removed here and none is left behind.
				FileDataSource src = new FileDataSource(file);
				DataHandler hnd = new DataHandler(new ByteArrayDataSource(content, src.getContentType()));
				file.delete();
				part.setDataHandler(hnd);
				// The part's file name is the generated temporary name, such as "photo" plus
				// random characters plus ".jpg", not the original FILE_NAME; callers use the
				// original only in Content-ID.
				part.setFileName(file.getName());
			}
		} catch (PropertyNotFoundException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (MessagingException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (IOException e) {
			throw new MM7TranscoderException(e.getMessage());
		}
		// If BINARY_CONTENT is absent, an empty MimeBodyPart is returned.
		return part;
	}

	/**
	 * Gets the Content Type and Content of message
	 * as a multipart related mime object.
	 * @param props
	 * @return
	 * @throws MM7TranscoderException
	 */
	public Object encodeMessageContent(PropertySet props)throws MM7TranscoderException{
		String contentType = "";
		Object obj = new Object();
		PropertySet[] parts; 
		
		try {
			// The parts list is read only after CONTENT_TYPE, so the catch below can tell which
			// property was missing by whether contentType is still "".
			contentType = props.getString(Prop.CONTENT_TYPE);
			parts = props.getPropertySetArrayReadOnly(Prop.MULTIPART_CONTENT);
		
		} catch (PropertyNotFoundException e) {
			// With no CONTENT_TYPE, there is no content and the method returns null. With
			// CONTENT_TYPE but no MULTIPART_CONTENT, the property set itself is treated as the
			// single part.
			if ("".equals(contentType)){
				return null;
			}else{
				parts = new PropertySet[1];
				parts[0] = props;
			}
		}
				
		int partsLength = parts.length;
		
		// Every part, including a single one, is wrapped in a multipart/related container, and
		// that container is what the SubmitRequest receives as content.
		MimeMultipart multipart = new MimeMultipart("related");
		
		if (partsLength > 1){
			for (int i = 0; i<partsLength; i++){
				try{
					MimeBodyPart bodyPart = new MimeBodyPart();
					if (parts[i].containsProperty(Prop.TEXT_CONTENT)){
						String text = encodeTextContent(parts[i]);
						// Reverses the "charset:content" packing of encodeTextContent by splitting
						// at the first ':'.
						String charSet = text.substring(0,text.indexOf(':'));
						String content = text.substring(text.indexOf(':')+1);
						bodyPart.setText(content,charSet);
						// Text parts get Content-ID values built from their index, for example
						// "<text2>" for the third part. Binary parts use "<fileName>".
						bodyPart.setHeader("Content-ID","<text" + i + ">");
					}else if (parts[i].containsProperty(Prop.BINARY_CONTENT)){
						String right = "";
						
						if (parts[i].containsProperty(MM7Prop.DRM_CONTENT)){
							right = parts[i].getString(MM7Prop.DRM_CONTENT);
						}
						if (!"".equals(right) && right != null){
							MimeMultipart multPart = new MimeMultipart();
							// The new multipart's generated type carries a boundary parameter.
							// Only the primary and sub types are replaced, giving
							// application/vnd.oma.drm.message while the boundary is kept.
							ContentType type = new ContentType(multPart.getContentType());
							type.setPrimaryType("application");
							type.setSubType("vnd.oma.drm.message");
								
							MimeBodyPart drmCont = new MimeBodyPart();
							drmCont.setContent(right,"application/vnd.oma.drm.rights+xml");
										
							String fileName = parts[i].getString(MMSProp.FILE_NAME);
							MimeBodyPart content = encodeBinaryContent(parts[i],fileName);
							content.setHeader("Content-ID","<" + fileName + ">");
														
							// The rights part must come first and the content second, because
							// decodeBodyPartContent reads index 0 as rights and index 1 as content
							// when there are two parts.
							multPart.addBodyPart(drmCont);
							multPart.addBodyPart(content);
							bodyPart.setContent(multPart);
							bodyPart.setHeader("Content-Type",type.toString());
							
						}else{
							String fileName = parts[i].getString(MMSProp.FILE_NAME);
							bodyPart = encodeBinaryContent(parts[i],fileName);
							bodyPart.setHeader("Content-ID","<"+fileName+">");
						}
					}
					// A part that has neither TEXT_CONTENT nor BINARY_CONTENT is still added, as
					// an empty body part.
					multipart.addBodyPart(bodyPart);
				} catch (MessagingException e) {
					throw new MM7TranscoderException(e.getMessage());
				} catch (PropertyNotFoundException e) {
					throw new MM7TranscoderException(e.getMessage());					
				} 
			}
			
		}else if (partsLength == 1){
			// A lone part gets no Content-ID header, unlike parts of a multi-part message.
			MimeBodyPart bodyPart = new MimeBodyPart();
			if (parts[0].containsProperty(Prop.TEXT_CONTENT)){
				String text = encodeTextContent(parts[0]);
				String charSet = text.substring(0,text.indexOf(':'));
				String content = text.substring(text.indexOf(':')+1);
				try {
					bodyPart.setText(content,charSet);
				} catch (MessagingException e) {
					throw new MM7TranscoderException(e.getMessage());
				}
			}
			else{
				// The "test" argument is not used for the name, because encodeBinaryContent reads
				// FILE_NAME itself.
				bodyPart = encodeBinaryContent(parts[0],"test");
			}
			try {
				multipart.addBodyPart(bodyPart);
			} catch (MessagingException e) {
				throw new MM7TranscoderException(e.getMessage());
			}
		}	
		// An empty MULTIPART_CONTENT array reaches here with no parts added, so an empty multipart
		// is returned.
		obj = multipart;
		return obj;
	}
	
	/**
	 * Adds the character set names accepted for text content to the list.
	 */
	static synchronized void setSupportedEncodings(){
		// Synchronized and guarded by isEmpty, so the shared list is filled and sorted only once,
		// even with concurrent first callers.
		if (!list.isEmpty()) return;
		list.add("ASCII");
		list.add("US-ASCII");
		list.add("Cp1250");
		list.add("windows-1250");
		list.add("Cp1251");
		list.add("windows-1251");
		list.add("Cp1252");
		list.add("windows-1252");
		list.add("Cp1253");
		list.add("windows-1253");
		list.add("Cp1254");
		list.add("windows-1254");
		list.add("Cp1257");
		list.add("windows-1257");
		list.add("ISO8859_1");
		list.add("ISO-8859-1");
		list.add("ISO8859_2");
		list.add("ISO-8859-2");
		list.add("ISO8859_4");
		list.add("ISO-8859-4");
		list.add("ISO8859_5");
		list.add("ISO-8859-5");
		list.add("ISO8859_7");
		list.add("ISO-8859-7");
		list.add("ISO8859_9");
		list.add("ISO-8859-9");
		list.add("ISO8859_13");
		list.add("ISO-8859-13");
		list.add("ISO8859_15");
		list.add("ISO-8859-15");
		list.add("UTF-8");
		list.add("UTF8");
		list.add("UTF-16");
		// Sorting must use the same case-insensitive comparator as the binarySearch in
		// encodeTextContent, or lookups could miss names that are present.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
	}
	
	public void decodeTransactionID(Message msg, String tid)throws MM7TranscoderException{
		// A transaction ID is mandatory on every decoded message. Null or "" throws before
		// anything is written.
		if ((tid == null) || (tid.equals(""))){
			throw new MM7TranscoderException("Empty Transaction ID");
		}else msg.setString(MM7Prop.TRANSACTION_ID,tid);
	}

	public void decodeVASPID(Message msg, String VASPID){
		if (VASPID != null && (!"".equals(VASPID))){
			msg.setString(MM7Prop.VASP_ID, VASPID);
		}
	}

	public void decodeMessageType(Message msg, int type){
		// Negative type codes are skipped. The callers below pass fixed codes: 1, 2, 8, 10 and 16.
		if (type >=0){
			msg.setInt(MM7Prop.MESSAGE_TYPE,type);
		}
	}

	public void decodeRelayServer(Message msg, String id){
		if (id != null && (!"".equals(id))){
			msg.setString(MM7Prop.RELAY_SERVER,id);
		}
	}

	public void decodeMM7Version(Message msg, String mm7Version)throws MM7TranscoderException{
		// The MM7 version is mandatory, so null or "" throws.
		if (mm7Version != null && (!"".equals(mm7Version))){
			msg.setString(MM7Prop.MM7_VERSION,mm7Version);
		}else throw new MM7TranscoderException("MM7 version not specified");
		
	}

	public void decodeTextContent(PropertySet msg, String text){
		if (text != null && (!"".equals(text))){
			msg.setString(Prop.TEXT_CONTENT,text);
		}		
	}

	/**
	 * The boolean result lets the report decoders reject a missing date, while
	 * decodeDeliveryRequest ignores the result of decodeMMSubmissionDate.
	 */
	public boolean decodeDeliveryStatusTimestamp(Message msg, Calendar cal){
		if (cal != null){
			msg.setDate(Prop.DELIVERY_STATUS_TIMESTAMP,cal.getTime());
			return true;
		}else return false;
	}
	
	public boolean decodeMMSubmissionDate(Message msg, Calendar cal){
		if (cal != null){
			msg.setDate(Prop.MESSAGE_SENT_TIMESTAMP,cal.getTime());
			return true;
		}else return false;
	}

	public void decodeLinkedID(Message msg, String linkedID){
		if (linkedID!= null && (!"".equals(linkedID))){
			msg.setString(MM7Prop.LINKED_ID,linkedID);	
		}
	}

	public void decodeSubject(Message msg, String sub){
		if (sub != null && (!"".equals(sub))){
			msg.setString(Prop.SUBJECT,sub);
		}
	}

	public void decodePriority(Message msg, int pr){
		if (pr >= 0){
			// Maps the MM7 priority onto the stored scale that encodePriority reads: 0 stays 0
			// (low), 1 becomes 9 (high), and any other non-negative value becomes 5 (normal).
			switch (pr){
				case 0  : msg.setInt(Prop.PRIORITY,0);break;
				case 1  : msg.setInt(Prop.PRIORITY,9);break;
				default : msg.setInt(Prop.PRIORITY,5);break;
			}
		}
	}

	public boolean decodeMessageID(PropertySet msg, String msgID){
		if ((msgID != null) && (!"".equals(msgID))){
			msg.setString(Prop.MESSAGE_ID,msgID);
			return true;
		}
		else return false;
	}

	/**
	 * Replaces the message's to list with one MMSAddress per Recipient. Each address keeps its TO,
	 * CC or BCC kind as the 0, 1 or 2 code rather than being split into separate lists.
	 */
	public void decodeRecipientAddresses(Message msg, Vector vect){
		ArrayList toList = new ArrayList();
		int types = 0;
		int addressType = 0;
		MMSAddress mmsAddr;
		
		Iterator it = vect.iterator();
		while (it.hasNext()){
			Recipient rec = (Recipient)it.next();
			String addr = rec.getAddress();
			AddressType addrType = rec.getAddressType();
			Recipient.Type type = rec.getType();

			// Same codes as fromAddress: TO 0, CC 1, BCC 2, then EMAIL 2, NUMBER 1, SHORTCODE 3.
			if (type.equals(Recipient.Type.TO)) types = 0;
			else if (type.equals(Recipient.Type.CC)) types = 1;
			else if (type.equals(Recipient.Type.BCC)) types = 2;
			
			if (addrType.equals(AddressType.EMAIL)) addressType = 2;
			if (addrType.equals(AddressType.NUMBER)) addressType = 1;
			if (addrType.equals(AddressType.SHORTCODE)) addressType = 3;

			mmsAddr = new MMSAddress(types,addressType,addr);
			toList.add(mmsAddr.toAddress());
		}
		msg.setToList(toList);
	}
	
	/**
	 * Stores the single report recipient as the whole to list, always with recipient type 0 (TO).
	 * Returns false only for a null recipient.
	 */
	public boolean decodeRecipient(Message msg, Recipient recipient){
		ArrayList toList = new ArrayList();
		if (recipient != null){
			AddressType addrType = recipient.getAddressType();
			int addressType = 0;
			if (addrType.equals(AddressType.EMAIL)) addressType = 2;
			if (addrType.equals(AddressType.NUMBER)) addressType = 1;
			if (addrType.equals(AddressType.SHORTCODE)) addressType = 3;
			
			MMSAddress mmsAddr = new MMSAddress(0,addressType,recipient.getAddress());
			toList.add(mmsAddr.toAddress());
			msg.setToList(toList);
			return true;
		}else return false;
	}
	
	public boolean decodeSenderAddress(Message msg, String rec){
		if (rec != null && (!"".equals(rec))){ 
			msg.setString(Prop.ADDRESS,rec);
			return true;
		}
		else return false;
	}

	public void decodeSenderAddressType(Message msg, AddressType type){
		if (type != null){
			// Sets nothing for a null type or for a type other than the three mapped here.
			if (type.equals(AddressType.EMAIL))
				msg.setInt(MMSProp.MM_ADDRESS_TYPE,2);
			else if (type.equals(AddressType.NUMBER))
				msg.setInt(MMSProp.MM_ADDRESS_TYPE,1);
			else if (type.equals(AddressType.SHORTCODE))
				msg.setInt(MMSProp.MM_ADDRESS_TYPE, 3);
		}
	}

	public void decodeVASID(Message msg, String vasID){
		if (vasID != null && (!"".equals(vasID)))
			msg.setString(MM7Prop.VAS_ID,vasID);
	}

	public void decodeMMStatusCode(Message msg, int status){
		// Only positive status codes are stored; zero and negatives leave
		// DELIVERY_STATUS_REASON_CODE unset.
		if (status > 0){
			msg.setInt(Prop.DELIVERY_STATUS_REASON_CODE,status);
		}
	}

	/**
	 * Matches case-sensitively, mapping Expired to 5, Rejected to 6, Indeterminate to 7, Forwarded
	 * to 8 and Retrieved to 9. Any other non-empty text still returns true but sets no
	 * DELIVERY_STATUS.
	 */
	public boolean decodeStatus(Message msg, String status){
		if (status != null && (!"".equals(status))){
			if (status.equals("Expired")){
				msg.setInt(Prop.DELIVERY_STATUS, 5);
			}else if (status.equals("Forwarded")){
				msg.setInt(Prop.DELIVERY_STATUS,8);
			}else if (status.equals("Indeterminate")){
				msg.setInt(Prop.DELIVERY_STATUS,7);
			}else if (status.equals("Rejected")){
				msg.setInt(Prop.DELIVERY_STATUS,6);
			}else if (status.equals("Retrieved")){
				msg.setInt(Prop.DELIVERY_STATUS,9);
			}
			return true;
		}else return false;
	}
	
	public boolean decodeReadStatus(Message msg, String status){
		if (status != null && (!"".equals(status))){
			// "read" and "indeterminate" match in any case, giving 4 and 7. The "deleted" prefix
			// is case-sensitive and gives 10, so "deletedWithoutBeingRead" also maps to 10.
			if (status.equalsIgnoreCase("read")){
				msg.setInt(Prop.DELIVERY_STATUS,4);
			}else if (status.equalsIgnoreCase("indeterminate")){
				msg.setInt(Prop.DELIVERY_STATUS, 7);
			}
			else if (status.startsWith("deleted")){
				msg.setInt(Prop.DELIVERY_STATUS, 10);
			}
			return true;
		}else return false;
	}
	
	public void decodeMMStatusText(Message msg, String text){
		if (text != null && (!"".equals(text))){
			msg.setString(Prop.DELIVERY_STATUS_MESSAGE,text);
		}
	}

	public void decodeErrorStatus(Message msg, int errorCode)throws MM7TranscoderException{
		// Both bounds are exclusive, so only codes 1000 to 4999 are stored; for example, 999 and
		// 5000 both throw.
		if ((errorCode > 999) && (errorCode < 5000)){
			msg.setInt(MM7Prop.ERROR_CODE,errorCode);
		}else throw new MM7TranscoderException("Invalid Error Code");
		
	}

	public void decodeErrorStatusText(Message msg, String text){
		if (text != null && (!"".equals(text))){
			msg.setString(MM7Prop.ERROR_STATUS,text);
		}
	}

	/**
	 * Returns false only for null, which decodeDeliveryRequest treats as missing content. An
	 * object that is neither a body part nor a multipart returns true without setting
	 * MULTIPART_CONTENT.
	 */
	public boolean decodeMessageContent(Message msg, Object obj)throws MM7TranscoderException{
		if (obj == null) return false;
		else {
			if (obj instanceof MimeBodyPart){
				PropertySet[] props = new PropertySet[1];
				MimeBodyPart part = (MimeBodyPart)obj;
				props[0] = decodeBodyPartContent(part);
				msg.setPropertySetArray(Prop.MULTIPART_CONTENT,props);
			}else if (obj instanceof MimeMultipart){
				try{
					MimeMultipart multiPart = (MimeMultipart)obj;
					int noOfParts = multiPart.getCount();
					MimeBodyPart[] parts = new MimeBodyPart[noOfParts];
					PropertySet[] props = new PropertySet[noOfParts];
				
					// The loop counts from 1, and the index is shifted by one to address
					// zero-based body parts, so props keeps the order of the MIME parts.
					for (int i = 1; i <= noOfParts; i++){
						parts[i-1] = (MimeBodyPart)multiPart.getBodyPart(i-1);
						props[i-1] = decodeBodyPartContent(parts[i-1]);
					}
					msg.setPropertySetArray(Prop.MULTIPART_CONTENT, props);
				}catch (MessagingException e){
					throw new MM7TranscoderException(e.getMessage());
				}
			}
			return true;
		}
	}
	
	/**
	 * This a method which decodes multipart body parts individually.
	 * @param part 	A part the content of a Multipart object
	 * @return	A PropertySet containing the decoded contents/data of the part
	 * @throws MM7TranscoderException
	 */
	private PropertySet decodeBodyPartContent(MimeBodyPart part) throws MM7TranscoderException{
		// A new message is used only as a property container for one part's fields.
		PropertySet props = MessageFactory.createMessage();
		try{
			// text/plain parts are what setText produces on the encoding side, and their content
			// is read as a String.
			if (part.getContentType().startsWith("text/plain")){
				String str = (String)part.getContent();
				decodeTextContent(props,str);
			}else if (part.getContentType().startsWith("application/vnd.oma.drm.message")){
				MimeMultipart contentWithDRM = (MimeMultipart)part.getContent();
				// A DRM message with a single part carries only the protected content, so no
				// DRM_CONTENT is set.
				if (contentWithDRM.getCount() == 1){
					MimeBodyPart cont = (MimeBodyPart)contentWithDRM.getBodyPart(0);
					String fileName = cont.getFileName();
					InputStream is = cont.getDataHandler().getInputStream();
					byte[] bytes = readAll(is);
					props.setBytes(Prop.BINARY_CONTENT,bytes);
					props.setString(MMSProp.FILE_NAME,fileName);
				}else if (contentWithDRM.getCount() == 2){
					MimeBodyPart cont = (MimeBodyPart)contentWithDRM.getBodyPart(1);
					String fileName = cont.getFileName();
					InputStream is = cont.getDataHandler().getInputStream();
					byte[] bytes = readAll(is);
					props.setBytes(Prop.BINARY_CONTENT,bytes);
					props.setString(MMSProp.FILE_NAME,fileName);

					String right = (String)contentWithDRM.getBodyPart(0).getContent();
					props.setString(MM7Prop.DRM_CONTENT,right);
				}
			}else {
				// Every other content type is treated as binary, keeping the part's file name and
				// all of its bytes.
				String fileName = part.getFileName();
				InputStream is = part.getDataHandler().getInputStream();
				byte[] bytes = readAll(is);
				props.setBytes(Prop.BINARY_CONTENT,bytes);
				props.setString(MMSProp.FILE_NAME,fileName);
			}
		} catch (MessagingException e) {
			throw new MM7TranscoderException(e.getMessage());
		} catch (IOException e) {
			throw new MM7TranscoderException(e.getMessage());
		}
		return props;
	}
	
	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, and closes it in finally even
	 * when a read fails.
	 */
	private static byte[] readAll(InputStream is) throws IOException{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1){
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
	
	public void decodeDeliveryRequest(Message msg,DeliverRequest req)throws MM7TranscoderException{
		// The message is filled step by step, so an exception partway through leaves the fields
		// written before it on msg. Sender and content are mandatory here.
		decodeMessageType(msg,2);
		decodeTransactionID(msg,req.getTransID());
		decodeMM7Version(msg,req.getMM7Version());
		decodeVASID(msg,req.getVASID());
		decodeVASPID(msg,req.getVASPID());
		decodeRelayServer(msg,req.getMM7RelayserverID());
		if (!decodeSenderAddress(msg,req.getSender()))
			throw new MM7TranscoderException("Sender Address not specified");
		decodeSenderAddressType(msg,req.getSenderType());
		decodePriority(msg,req.getPriority());
		if (!decodeMessageContent(msg,req.getContent()))
			throw new MM7TranscoderException("No Content in MM7_Deliver_Request");
		decodeRecipientAddresses(msg,req.getRecipients());
		decodeLinkedID(msg,req.getLinkedID());
		decodeMMSubmissionDate(msg,req.getDate());
		decodeSubject(msg,req.getSubject());
		
	}
	
	public void decodeDeliveryReportRequest(Message msg,DeliveryReportRequest req)throws MM7TranscoderException{
		// Type 8 report: message ID, timestamp, recipient and status are mandatory. The sender
		// address is optional, so its boolean result is ignored.
		decodeMessageType(msg,8);
		decodeTransactionID(msg,req.getTransID());
		decodeMM7Version(msg,req.getMM7Version());
		if (!decodeMessageID(msg,req.getMessageID()))
			throw new MM7TranscoderException("Message ID not specified");
		if (!decodeDeliveryStatusTimestamp(msg,req.getDate()))
			throw new MM7TranscoderException("Date not specified");
		if (!decodeRecipient(msg,req.getRecipient()))
			throw new MM7TranscoderException("Recipient not specified");
		decodeSenderAddress(msg,req.getSenderAddr());
		decodeSenderAddressType(msg,req.getSenderAddrType());
		decodeVASID(msg,req.getVASID());
		decodeVASPID(msg,req.getVASPID());
		if (!decodeStatus(msg,req.getStatus()))
			throw new MM7TranscoderException("Status not specified");
		decodeMMStatusText(msg,req.getStatusText());
	}
	
	public void decodeReadReply(Message msg, ReadReplyRequest req)throws MM7TranscoderException{
		// Same sequence as the delivery report but with type 10. It uses decodeReadStatus, which
		// maps read-reply wording such as "read" and "deleted" instead of delivery states.
		decodeMessageType(msg,10);
		decodeTransactionID(msg,req.getTransID());
		decodeMM7Version(msg,req.getMM7Version());
		if (!decodeMessageID(msg,req.getMessageID()))
			throw new MM7TranscoderException("MessageID not specified");
		if (!decodeDeliveryStatusTimestamp(msg,req.getDate()))
			throw new MM7TranscoderException("Date not specified");
		if (!decodeRecipient(msg,req.getRecipient()))
			throw new MM7TranscoderException("Recipient not specified");
		decodeSenderAddress(msg,req.getSenderAddr());
		decodeSenderAddressType(msg,req.getSenderAddrType());
		decodeVASID(msg,req.getVASID());
		decodeVASPID(msg,req.getVASPID());
		if (!decodeReadStatus(msg,req.getStatus()))
			throw new MM7TranscoderException("Status not specified");
		decodeMMStatusText(msg,req.getStatusText());
	}
		
	public void decodeSubmitResponse(Message msg, SubmitResponse res)throws MM7TranscoderException{
		// Type 1 response: only the transaction ID and version are mandatory. The message ID
		// result is ignored, and a non-positive status code is not stored.
		decodeMessageType(msg,1);
		decodeTransactionID(msg,res.getTransactionID());
		decodeMessageID(msg,res.getMessageID());
		decodeMM7Version(msg,res.getMM7Version());
		decodeMMStatusCode(msg,res.getStatusCode().getCode());
		decodeMMStatusText(msg,res.getStatusText());
	}
	
	public void decodeFaultResponse(Message msg, FaultResponse response)throws MM7TranscoderException{
		// Type 16 fault: the error code must fall in 1000 to 4999, or decodeErrorStatus throws
		// after the type, transaction ID and version have been written.
		decodeMessageType(msg,16);
		decodeTransactionID(msg,response.getTransactionID());
		decodeMM7Version(msg,response.getMM7Version());
		decodeErrorStatus(msg,response.getStatusCode().getCode());
		decodeErrorStatusText(msg,response.getStatusText());
	}
}
