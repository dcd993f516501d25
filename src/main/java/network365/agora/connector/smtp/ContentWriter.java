/*
 * Converts a JavaMail MIME part into Agora message properties, recursing through multipart bodies.
 * addContent chooses a path from the part's content type. An embedded rfc822 message becomes a
 * nested Agora message built by MimeMessageParser. A multipart is split into one child message per
 * body part, and each child is filled by addContent again. Text goes into the text property, and
 * anything else, including a text or rfc822 part whose content object is not of the expected
 * class, is stored as raw bytes. After the content is handled, the part's headers are copied by
 * HeadersWriter.
 */
package network365.agora.connector.smtp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertySet;
import network365.agora.message.MessageImpl;

/**
 * A content writer that can write MIME content to an Agora message.
 */
public class ContentWriter
{
    //\=========================================================================
    // PUBLIC INSTANCE METHODS

    /**
     * Adds content located in the given MimePart to the given
     * Agora message.
     */
    void addContent(Message message, MimePart mimeMessage)
        throws Exception
    {
        // Every failure is rewrapped with the same prefix, including one already wrapped by a
        // nested call. An error two multipart levels down therefore carries the prefix once per
        // level it passed through.
        try 
        {
            // Determine content type
            String contentType = mimeMessage.getContentType().trim();
            String agoraContentType =
                ContentTypeTranslator.mimeToAgoraContentType(contentType);
            
            boolean contentProcessed = false;
            // The reference comparison matches when mimeToAgoraContentType returned its own
            // literal for a message/rfc822 type, because equal string literals are the same
            // interned object.
            if (agoraContentType ==
                "application/x-network365-agora-embedded-message")
            {
                Object obj = mimeMessage.getContent();
                if (obj instanceof MimeMessage)
                {
                    MimeMessage mimeEmbeddedMessage = (MimeMessage)obj;
                    
                    MimeMessageParser parser = new MimeMessageParser(null);
                    
                    // The embedded message becomes a separate Agora message attached as a property
                    // set, so its properties stay apart from those of the enclosing message.
                    Message embeddedMessage =
                        parser.convertMessage(mimeEmbeddedMessage,null);
                    message.setPropertySet(
                        Prop.EMBEDDED_MESSAGE, embeddedMessage);
                    
                    contentProcessed = true;
                }
            }
            else if (contentType.startsWith("multipart"))
            {
                // This path is chosen from the raw MIME type, so any multipart subtype takes it,
                // including multipart/report.
                processMultipart(message, mimeMessage);
                contentProcessed = true;
            }
            else if (contentType.startsWith("text"))
            {
                // pull out the text into the Prop.TEXT_CONTENT property
                Object obj = mimeMessage.getContent();
                // getContent returns a String only for text that JavaMail can decode. Otherwise
                // contentProcessed stays false and the bytes are kept as binary content instead.
                if (obj instanceof String)
                {
                    message.setString(Prop.TEXT_CONTENT, (String)mimeMessage.getContent());
                    contentProcessed = true;
                }
            }
            
            // This fallback also catches an rfc822 part whose content is not a MimeMessage, and
            // text whose content is not a String.
            if (! contentProcessed)
            {
                processUnknownContent(message, mimeMessage);
            }

            // Copy headers in native encoding to Agora message (i.e. no rfc822
            // encoding is used).
            
            HeadersWriter headersWriter = new HeadersWriter();
            // This runs after every content path, so child parts of a multipart get their own
            // headers copied as well.
            headersWriter.addNonRfc822Headers(message, mimeMessage);
        }
        catch (IOException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error processing message content. ")
                .append(ex)
                .toString());
        }
        catch (MessagingException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error processing message content. ")
                .append(ex)
                .toString());
        }
        catch (Exception ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error processing message content. ")
                .append(ex)
                .toString());
        }
    }

    
    //\=========================================================================
    // PRIVATE INSTANCE METHODS
    
    /**
     * Handles multipart message.
     */
    private void processMultipart
        (Message message,
         MimePart mimeMessage)
        throws Exception
    {
        try 
        {            
            MimeMultipart multipart = 
                (MimeMultipart)mimeMessage.getContent();
            
            int count = multipart.getCount();
            
            // The array has one slot per body part, so an empty multipart yields an empty array.
            PropertySet[] attachments = new MessageImpl[ count ];
            for (int i = 0;
                 i < count;
                 i++)
            {
                MimeBodyPart bodyPart =
                    (MimeBodyPart)multipart.getBodyPart(i);
                
                Message current = new MessageImpl();
                // Each body part goes through the full addContent dispatch, so nested multiparts
                // become nested property set arrays.
                addContent(current, bodyPart);
                attachments[i] = current;
            }
                    
            // This is set after all children succeed and marks the parent as a multipart container
            // whatever the MIME subtype was.
            message.setString(Prop.CONTENT_TYPE, 
                              "application/x-network365-agora-multipart");
            message.setPropertySetArray(Prop.MULTIPART_CONTENT, 
                                        attachments);
        }
        catch (IOException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error retrieving mulipart content: ")
                .append(ex).toString());
        }
        catch (MessagingException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error retrieving mulipart content: ")
                .append(ex)
                .toString());
        }
    }

    /**
     * For unknown type of mail-part, stores the raw content as binary
     * content in the message.
     */
    private void processUnknownContent(Message message, MimePart mimeMessage)
        throws Exception
    {
        ByteArrayOutputStream os = null;
        InputStream is = null;
        try 
        {
            is = mimeMessage.getInputStream();
            os = new ByteArrayOutputStream();            
            int retCode = 0;
            byte[] buffer = new byte[512];
            // The data is copied in 512-byte chunks until read returns -1. getInputStream yields
            // the content with its transfer encoding already decoded.
            for (retCode = is.read(buffer);
                    retCode != -1;
                    retCode = is.read(buffer))
            {
                os.write(buffer,0,retCode);
            }
            os.close();
            byte[] content = os.toByteArray();
            message.setBytes(Prop.BINARY_CONTENT, content);
        }
        catch (IOException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error getting mimemessage inputstream: ")
                .append(ex)
                .toString());
        }
        catch (MessagingException ex) 
        {
            throw new Exception(
                new StringBuffer()
                .append("Error getting mimemessage inputstream: ")
                .append(ex)
                .toString());
        }
        finally
        {
            // The stream is closed in every case. A failure on close is ignored so that it cannot
            // replace the stored result or the exception being thrown.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
    
    /**
     * Writes the given mime message to a string and returns that string.
     */
    private String getMimeMessageString(MimeMessage msg)
        throws UnsupportedEncodingException, MessagingException, IOException
    {
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        msg.writeTo(ostream);
        ostream.close();
        // ISO8859_1 maps each byte to exactly one char, so the string holds the serialized message
        // byte for byte.
        String result = new String(ostream.toByteArray(), "ISO8859_1");
        return result;
    }
}
