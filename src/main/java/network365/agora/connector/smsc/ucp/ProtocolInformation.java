/*
 * Holds the character set name that message objects use to encode or decode text, defaulting to
 * the gsm7bit marker.
 */
package network365.agora.connector.smsc.ucp;

import java.io.UnsupportedEncodingException;

final class ProtocolInformation
{
    static final String CHARSET_GSM_7BIT = "gsm7bit";
    private String characterSet;

    ProtocolInformation()
    {
        characterSet = CHARSET_GSM_7BIT;
    }

    final String getCharacterSet()
    {
        return characterSet;
    }

    final void setCharacterSet(String charset)
    {
        // Null, empty and the gsm7bit name all select the default. Any other name is kept only if
        // Java can encode with it; otherwise an IllegalArgumentException results.
        if(charset == null || charset.equals("") || charset.equals(CHARSET_GSM_7BIT))
            charset = CHARSET_GSM_7BIT;
        else
        {
            try
            {
                charset.getBytes(charset);
            }
            catch(UnsupportedEncodingException ex)
            {
                throw new IllegalArgumentException("Character set '" + charset + "' is not supported.");
            }
        }
        characterSet = charset;
    }
}
