package network365.agora.connector.smtp;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.extensions.smtp.SMTPProp;
import network365.agora.server.EventLogContext;

/**
 * Translates content types both ways between MIME and Agora. Lookup and mapping failures are
 * logged and rethrown as a plain Exception that carries only the message text.
 */
public class ContentTypeTranslator
{
    //\=========================================================================
    // CLASS VARIABLES
    private static final EventLogContext log
        = new EventLogContext("SMTP ContentTypeTranslator");

    
    //\=========================================================================
    // PUBLIC CLASS METHODS
    
    /**
     * Returns the MIME content type for the given Agora message, taken
     * from the SMTP content type property or else derived from the
     * Agora content type.
     */
    public static String getMimeContentType(Message agoraMessage) throws Exception
    {
        String result = null;
        try
        {
            try
            {
                // The SMTP content type is tried first so that a MIME type recorded by
                // setAgoraContentType comes back verbatim, parameters included.
                result = agoraMessage.getString(SMTPProp.CONTENT_TYPE);
            }
            catch (PropertyNotFoundException ex)
            {
                // fall back to the Agora content type below
            }
    
            // A null SMTP value falls back in the same way as a missing property.
            if (result == null)
            {    
                // If this property is also missing, the PropertyNotFoundException goes to the
                // outer catch, which logs it and rethrows.
                String agoraContentType =
                    agoraMessage.getString(Prop.CONTENT_TYPE);
                // An unsupported Agora type surfaces as the MessagingException handled below.
                result = guessMimeContentType(agoraContentType);
            }
            
            return result;
        }
        catch (PropertyNotFoundException ex)
        {
            String errorMsg =
                new StringBuffer().append(
                "Content type property missing from MDP message: ").append(
                ex).toString();
            log.warn(errorMsg);
            throw new Exception(errorMsg);
        }
        catch (MessagingException ex)
        {
            StringBuffer sb = new StringBuffer().append(
                "Error retrieving the content type from MDP message: ");
            sb.append(ex);
            String errorMsg = sb.toString();
            log.warn(errorMsg);
            throw new Exception(errorMsg);
        }
    }
    
    /**
     * Sets the SMTP and Agora content types of the given
     * Agora message from the content type found in the 
     * given MimePart. 
     */
    static void setAgoraContentType(Message agoraMessage, MimePart mimePart)
        throws Exception
    {
        try
        {
            String mimeContentType = mimePart.getContentType().trim();
            if (mimeContentType == null)
            {
                mimeContentType = "text/plain";
            }
            // Stored trimmed but otherwise unchanged, parameters included, so getMimeContentType
            // can hand back the original header value.
            agoraMessage.setString(SMTPProp.CONTENT_TYPE, mimeContentType);
    
            String agoraContentType = mimeToAgoraContentType(mimeContentType);
            if (agoraContentType != null)
            {
                agoraMessage.setString(Prop.CONTENT_TYPE, agoraContentType);
            }
        }
        catch (MessagingException ex)
        {
            String errorMsg =
                new StringBuffer().append(
                "Error setting MDP content type: ").append(
                ex).toString();
            log.warn(errorMsg);
            throw new Exception(errorMsg);
        }    
    }


    //\=========================================================================
    // PRIVATE CLASS METHODS
    
    /**
     * Tries to map the given Agora content type to
     * a MIME content type.
     */
    private static String guessMimeContentType(String agoraContentType)
        throws MessagingException
    {
        String result = agoraContentType;
        
        // Matching is exact and case-sensitive. An Agora type carrying parameters, such as
        // "text/plain; charset=us-ascii", matches nothing and is rejected.
        if (agoraContentType.equals("text/plain"))
        {
            result = "text/plain";
        }
        else if (agoraContentType.equals("text/html"))
        {
            result = "text/html";
        }
        else if (agoraContentType.equals("message/delivery-status"))
        {
            // The boundary is a fixed placeholder.
            result = "multipart/report; report-type=delivery-status; boundary=\"TEMPORARY\"";
        }
        else if (agoraContentType.equals("application/x-network365-agora-embedded-message"))
        {
            result = "message/rfc822";
        }
        
        // The boundary is a fixed placeholder.
        else if (agoraContentType.equals("application/x-network365-agora-multipart"))
        {
            result = "multipart/mixed; boundary=\"TEMPORARY\"";
        }
        else
        {
            // Every Agora type not listed above is rejected, so the caller gets an exception
            // rather than a guessed type.
            throw new MessagingException(
                new StringBuffer().append(
                "Unsupported MDP content type ").append(
                agoraContentType).toString());
        }
        
        return result;    
    }
    
    /**
     * Maps the given MIME content type to an Agora
     * content type.
     */
    static String mimeToAgoraContentType(String mimeContentType)
    {
        String result = mimeContentType;
        
        // Prefix tests ignore parameters: "text/plain; charset=us-ascii" maps to "text/plain". The
        // tests are case-sensitive, so "Text/Plain" passes through unchanged.
        if (mimeContentType.startsWith("text/plain"))
        {
            result = "text/plain";
        }
        else if (mimeContentType.startsWith("text/html"))
        {
            result = "text/html";
        }
        else if (isDsnContentType(mimeContentType))
        {
            result = "message/delivery-status";
        }

        else if (mimeContentType.startsWith("multipart"))
        {
            // Covers every other multipart subtype, for example multipart/alternative or
            // multipart/related.
            result = "application/x-network365-agora-multipart";
        }
        
        else if (mimeContentType.startsWith("message/rfc822"))
        {
            result = "application/x-network365-agora-embedded-message";
        }

        // Unrecognised types are returned unchanged, for example "image/png" stays "image/png".
        return result;
    }
    
    /**
     * Returns true if the given content type conforms to that of
     * a DSN message.
     */
    static boolean isDsnContentType(String mimeContentType)
    {
        // Both substrings must appear somewhere in the string, case-sensitively.
        // "multipart/report; report-type=delivery-status" matches, while "multipart/report;
        // report-type=disposition-notification" does not.
        return (mimeContentType.indexOf("multipart/report") != -1)
            && (mimeContentType.indexOf("delivery-status") != -1);
    }
}
