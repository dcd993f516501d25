package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for fixed length hex digit C-octet string fields in
 * SMPP PDUs.  A non-empty value must consist of exactly (size - 1) hex
 * digits; values are converted to upper case when encoded or decoded.
 *
 */

public class SmppV4FixedLengthHexString extends SmppV4VariableLengthCString
{
   /**
    * Constructs the hex string field
    *
    * @param size Size of the string field, including the terminating null.
    */
   public SmppV4FixedLengthHexString(int size)
   {
       super(size);
   }

   /**
    * Constructs the hex string field with an initial value
    *
    * @param size Size of the string field, including the terminating null.
    * @param value Text with which the field is set
    */
   public SmppV4FixedLengthHexString(int size, String value)
   {
       super(size, value);
   }

   /**
    * Encode the field and add it to the buffer.
    *
    * @param buf The buffer to which the field is to be added
    * @exception SMPPEncodingException Encoding error in a PDU field.
    */
   public void encode(SmppByteBuffer buf) throws SMPPEncodingException
   {
         // The check runs on the value as set, before upper-casing, so the isHexDigit table
         // decides whether lower-case digits pass. On success, the stored value itself is replaced
         // by its upper-case form before the base class writes it.
         if (checkValue())
            {
            if (value != null)
               {
                value = value.toUpperCase();
               }
            super.encode(buf);
            }
         else
            {
            throw new SMPPEncodingException(new StringBuffer(128).append("Invalid value for hex string: ").append(value).toString());
            }
   }

   /**
    * Decode a field from the octets at the input stream
    *
    * @param in Octets from which the field is decoded
    *
    * @exception SMPPDecodingException Unrecoverable error decoding a PDU
    */
   public void decode(SmppByteBuffer in) throws SMPPDecodingException
   {
         // The base class reads the C-Octet String first. The length and hex check applies only to
         // what it produced.
         super.decode(in);

         if (checkValue())
            {
            if (value != null)
               {
                value = value.toUpperCase();
               }
            }
         else
            {
            throw new SMPPDecodingException(new StringBuffer(128).append("Invalid value decoded in hex string: ").append(value).toString());
            }
   }

   /**
    * Prints the object's value to a print stream
    *
    * @param ps The print stream to which the value is printed
    */
   public void print(PrintStream ps)
   {
         if (value != null)
            {
             ps.print(value);
            }
         else
            {
            ps.print("<null>");
            }
   }

   private boolean checkValue()
   {
       // Null and empty values pass, so an absent field is always allowed. A non-empty value must
       // be exactly maxlen - 1 characters; for example, size 9 needs 8 hex digits.
       if (value != null && value.length() > 0)
          {
          char[] chars = value.toCharArray();

          // Verify the length and that all string characters are hex digits

          if (chars.length != this.maxlen - 1)
             {
             return false;
             }

          for (int i = 0; i < chars.length; ++i)
             {
             if (!this.isHexDigit[chars[i]])
                {
                return false;
                }
             }
          }

         return true;
   }
}
