/*
 * Converts an agora Message into JavaMail MIME content and collects the SMTP
 * delivery-status-notification parameters for it. processMessageContent validates the message,
 * then writes the first content kind present (text, binary, multipart or embedded), adds
 * non-RFC822 headers and sets Content-Type last; multipart attachments recurse through the same
 * method. processMessageDsnProperties works separately and copies RET, ENVID and per-recipient
 * NOTIFY and ORCPT values into an SMTPInfo. The session given to processMessageContent is kept in
 * a field that setRfc822Content reads, so the rfc822 path depends on that call having set it
 * first.
 */
package network365.agora.connector.smtp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.util.ByteArrayDataSource;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

public class MimeContent
{

    private static final EventLogContext log = new EventLogContext("SMTP MIME Content");
	/**
	 * Overwritten on every processMessageContent call, including the recursive ones for
	 * attachments, which pass the same session along.
	 */
	private Session mailSession;
	private SMTPInitiator smtpInitiator;
	
	public MimeContent(SMTPInitiator smtpInitiator)
    {
		this.smtpInitiator = smtpInitiator;
    }
	
    /**
     * Processes a MIME part.
     */
    public MimePart processMessageContent(MimePart mimePart, Message message, SMTPInfo smtpInfo, Session mailSession) throws Exception
    {
    	this.mailSession = mailSession;
    	
    	ContentTypeResolver ctResolver = new ContentTypeResolver();
    	String mimeContentType = null;
    	
        // If several content properties are present, the else-if chain below uses text first, then
        // binary, then multipart, then embedded.
        boolean isText = message.containsProperty(Prop.TEXT_CONTENT);
        boolean isBinary = message.containsProperty(Prop.BINARY_CONTENT);
        boolean isMultipart = message.containsProperty(Prop.MULTIPART_CONTENT);
        boolean isEmbedded = message.containsProperty(Prop.EMBEDDED_MESSAGE);
        
        // Throws before the part is touched when no content property exists or the present one
        // holds null.
        checkValidity(message, isText, isBinary, isMultipart, isEmbedded);
        
        try
        {

            String contentType = ContentTypeTranslator.getMimeContentType(message);
            
            if (isText) 
            {
                String textContent = message.getString(Prop.TEXT_CONTENT);
                
                // An rfc822 text body is parsed into a real MimeMessage rather than stored as a
                // plain string.
                if (contentType.equals("message/rfc822"))
                {
                    log.debug("Content type is message/rfc822");
                	setRfc822Content(mimePart, textContent, contentType);
                }
                else
                {
                	mimePart.setContent(textContent, contentType);
                }
            }
            else if (isBinary)
            {
                // The bytes are served to the DataHandler from memory, so no temporary file is
                // left behind.
                byte[] binaryContent = message.getBytes(Prop.BINARY_CONTENT);
                DataHandler dh = new DataHandler(new ByteArrayDataSource(binaryContent, contentType));
                mimePart.setDataHandler(dh);
                // Base64 is forced for every binary body, whatever its content type.
                mimePart.setHeader("Content-Transfer-Encoding", "base64");
            }
            else if (isMultipart)
            {
                MimeMultipart multipart = new MimeMultipart();
                // A new MimeMultipart carries a generated boundary parameter in its content type.
                // The resolver at the end of this branch combines it with the translated type, and
                // its result replaces contentType for the final header.
                mimeContentType = multipart.getContentType();
                PropertySet[] attachments = message.getPropertySetArray(Prop.MULTIPART_CONTENT, (messageImplClass == null ? (messageImplClass = loadClass("network365.agora.message.MessageImpl")) : messageImplClass));
                
                for (int i=0;i<attachments.length;i++)
                {
                    log.debug(new StringBuffer().append("Processing attachment: ").append(i).toString());
                    Message msg = (Message) attachments[i];
                    MimeBodyPart bodypart = new MimeBodyPart();
                    // Each attachment gets the full treatment, including its own headers and
                    // Content-Type, with a null SMTPInfo. A nested multipart recurses again.
                    processMessageContent(bodypart, msg, null, mailSession);
                    multipart.addBodyPart(bodypart);
                }

                mimePart.setContent(multipart);
                contentType = ctResolver.resolveContentType(contentType, mimeContentType);
            }
            else if (isEmbedded)
            {
                PropertySet ps = message.getPropertySet(Prop.EMBEDDED_MESSAGE, (messageImplClass == null ? (messageImplClass = loadClass("network365.agora.message.MessageImpl")) : messageImplClass));
                Message embeddedMessage = (Message) ps;
                // The embedded message is turned into a complete MimeMessage by the initiator and
                // then set as this part's content.
                MimeMessage mimeEmbeddedMessage = smtpInitiator.convertMessage(embeddedMessage, true);
                mimePart.setContent(mimeEmbeddedMessage, contentType);
            }

            log.debug("Adding non-RFC822 headers");
            HeaderInfo headerInfo = new HeaderInfo();
            headerInfo.addNonRfc822Headers(message, mimePart);            

            // Set last, so it replaces any Content-Type left by setContent, setDataHandler or the
            // headers added just above.
            mimePart.setHeader("Content-Type", contentType);

            return mimePart;
        } 
        catch (PropertyNotFoundException ex)
        {
            // The three handlers wrap only the text of the cause into a plain Exception; the
            // original exception is not chained.
            throw new Exception(new StringBuffer().append("Error processing mime content: ").append(ex).toString());
        }
        catch (MessagingException ex)
        {
            throw new Exception(new StringBuffer().append("Error processing mime content: ").append(ex).toString());
        }
        catch (IOException ex)
        {
            throw new Exception(new StringBuffer().append("Error processing mime content: ").append(ex).toString());
        }
        
    }
    
    
    /**
     * Sets DSN properties into SMTP-info.
     */
    public void processMessageDsnProperties(Message message, SMTPInfo smtpInfo)
    {
    	// With a null smtpInfo nothing is read or set.
    	if (smtpInfo != null)
    	{
    		log.debug("Processing DSN properties of the message...");
    		// If the property is missing this default applies, giving RET=FULL.
    		boolean fullMessage = true;
    		try
    		{
    			fullMessage = message.getBoolean(SMTPProp.DSN_FULL_MESSAGE);
    		}
    		catch (PropertyNotFoundException pnfe)
    		{
    			//no DSN full message property, keep the default.
    		}
    		smtpInfo.setRet(getRet(fullMessage));
    		
			try
			{
	    		String envelopeId = message.getString(SMTPProp.DSN_ENVELOPE_ID);
	    		// ENVID is set only when the message carries the property.
	    		smtpInfo.setEnvid(envelopeId);
			}
			catch (PropertyNotFoundException pnfe)
			{
	    		//no DSN envelope id property.
			}

			log.debug("DSN properties of the message procesed.");
    		
    		try
    		{
        		log.debug("Adding DSN-related information for the recipients...");
        		//Read recipients and their DSN info.
    			Address[] recipients = (Address[]) message.getPropertySetArray(Prop.TO, (addressImplClass == null ? (addressImplClass = loadClass("network365.agora.message.AddressImpl")) : addressImplClass));
    			log.debug("Retrieving routing identifier of the message...");
    			int messageRoutingId = message.getInt(Prop.ROUTING_IDENTIFIER);
    			int len = recipients.length;
    			for (int i=0; i<len; i++)
    			{
    				try
    				{
        				Address address = recipients[i];
						// Only SMTP recipients routed with the message's own identifier are kept.
						// For example, with a message id of 3, a recipient with id 5 is skipped.
						if (address.getInt(Prop.ROUTING_IDENTIFIER) == messageRoutingId && address.getString(Prop.ADDRESS_TYPE).equals("SMTP"))
						{					
							String addr = PropertySetUtil.getString(address, Prop.ADDRESS);
							smtpInfo.addRcptTo(addr);
							String notify = getNotify(address);
							if (notify != null)
							{
								smtpInfo.setNotify(addr, notify);
							}
		    	    		// The ORCPT value comes from the DSN writer; a null result leaves
		    	    		// ORCPT unset for this address.
		    	    		String orcpt = DsnWriter.getOrigRcpt(address);
		    	    		if (orcpt != null)
		    	    		{
		    	    			smtpInfo.setOrcpt(addr, orcpt);
		    	    		}
						}
    				}
    				catch (Exception e)
    				{
    					//skip recipients that cannot be processed.
    				}
    	    	}
    			log.debug("DSN-related information added.");
    		}
    		catch (PropertyNotFoundException pnfe)
    		{
    			log.warn(new StringBuffer().append("Cannot read SMTP information from agora message. Missing mandatory property. Exception: ").append(pnfe).toString());
    		}
    	}
    }


	/**
	 * Returns "SUCCESS,FAILURE" when the recipient's delivery-status flag is true. Otherwise,
	 * including when the property is missing, it returns "NEVER".
	 */
	private String getNotify(Address address) throws Exception
	{
		boolean deliveryStatusRequested = false;
		try
		{
			deliveryStatusRequested = address.getBoolean(Prop.DELIVERY_STATUS_REQUESTED);
		}
		catch (PropertyNotFoundException pnfe)
		{
			//no delivery status property.
		}
		
        String result;
        if (deliveryStatusRequested)
        {
        	result = "SUCCESS,FAILURE";
        }
        else
        {
        	result =  "NEVER";
        }		
		return result;
	}


	/**
	 * Maps the full-message flag to the DSN RET keyword: true gives "FULL", false gives "HDRS".
	 */
	private String getRet(boolean fullMessage)
	{
		return fullMessage ? "FULL" : "HDRS";
	}
   

    /**
     * Sets RFC822 message as content of a mime part.
     */
    private void setRfc822Content(MimePart mimePart, String textContent, String contentType) throws Exception
    {
        try
        {
            // ISO8859_1 maps each char up to 255 to one byte, so the text reaches the parser byte
            // for byte; higher chars are replaced during encoding.
            byte[] bytes = textContent.getBytes("ISO8859_1");
            ByteArrayInputStream istream = new ByteArrayInputStream(bytes);
            // Uses the session stored by processMessageContent.
            MimeMessage embeddedMessage = new MimeMessage(mailSession, istream);
            // Updates the parsed message's headers before it is embedded.
            embeddedMessage.saveChanges();
            istream.close();
            mimePart.setContent(embeddedMessage, contentType);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new Exception(new StringBuffer().append("Encoding exception in setRfc822Content: ").append(e).toString());
        }
        catch (MessagingException e)
        {
            throw new Exception(new StringBuffer().append("Messaging exception in setRfc822Content: ").append(e).toString());
        }
        catch (IOException e)
        {
            throw new Exception(new StringBuffer().append("I/O exception in setRfc822Content: ").append(e).toString());
        }
    }


    /**
     * Checks validity of a message content.
     */
    private void checkValidity(Message message, boolean isText, boolean isBinary, boolean isMultipart, boolean isEmbedded) throws Exception
    {
        // At least one content kind must be present.
        if (!isText && !isBinary && !isMultipart && !isEmbedded)
            throw new Exception("Message must have content");

        try
        {
            // Checks that the stored value of each present kind is non-null. Here the set-valued
            // kinds are read as PropertySetImpl, while processMessageContent reads them as
            // MessageImpl.
            if ((isText && message.getString(Prop.TEXT_CONTENT) == null) || (isBinary && message.getBytes(Prop.BINARY_CONTENT) == null) || (isMultipart && message.getPropertySetArray(Prop.MULTIPART_CONTENT, (propertySetImplClass == null ? (propertySetImplClass = loadClass("network365.agora.props.PropertySetImpl")) : propertySetImplClass)) == null) || (isEmbedded && message.getPropertySet(Prop.EMBEDDED_MESSAGE, (propertySetImplClass == null ? (propertySetImplClass = loadClass("network365.agora.props.PropertySetImpl")) : propertySetImplClass)) == null))
            {
                throw new Exception("Message content cannot be null");
            }
        }
        catch (PropertyNotFoundException e)
        {
            throw new Exception(new StringBuffer().append("Error processing MIME content: ").append(e).toString());
        }
        catch (Exception e)
        {
            throw new Exception(new StringBuffer().append("Error processing MIME content: ").append(e).toString());
        }
    }

    
    /*
     * Cached implementation classes, loaded lazily by name.
     */
    static Class messageImplClass;
    static Class addressImplClass;
    static Class propertySetImplClass;
    
    /**
     * Each cache field above is filled by this method on first use. A missing class becomes
     * NoClassDefFoundError, an Error, so callers' catch blocks for Exception do not stop it.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
