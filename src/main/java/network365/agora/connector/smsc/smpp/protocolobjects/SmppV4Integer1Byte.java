package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for a 1-byte integer field within an SMPP PDU.
 *
 */

public class SmppV4Integer1Byte extends SmppV4PduField
{
   private int value;

   /**
    * Constructs the integer field
    */
   public SmppV4Integer1Byte()
   {
       value=0;
   }

   /**
    * Constructs the integer field with a value
    */
   public SmppV4Integer1Byte(int i)
   {
       value=i;
   }

   /**
    * Getter for the object's value
    *
    * @return The fields integer value
    */
   public int getValue()
   {
      return value;
   }

   /** Setter for the object's value
    *
    * @param i The new field value
    */
   public void setValue(int i)
   {
         value=i;
   }

   /**
    * Encode the field and add it to the buffer.
    *
    * @param buf The buffer to which the field is to be added
    * @exception SMPPEncodingException Encoding error in a PDU field.
    */
   public void encode(SmppByteBuffer buf) throws SMPPEncodingException
   {
         // Only 0..255 fits the single octet. Larger or negative values throw here instead of
         // being silently truncated by the cast below.
         if (value<0 || value>0xFF)
            {
            throw new SMPPEncodingException("1-byte integer value out of range");
            }
         buf.appendByte((byte)(value & 0xFF));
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
         try
            {
                // Masking undoes Java's signed byte, so octet 0xF0 reads as 240, not -16. If data
                // runs short, the old value is kept.
                value=in.extractByte() & 0x0FF;
            }
         catch (SmppNotEnoughDataException e)
            {
                throw new SMPPDecodingException("Insufficient data to decode 1-byte int.", e);
            }
   }

   /**
    * Prints the object's value to a print stream
    *
    * @param ps The print stream to which the value is printed
    */
   public void print(PrintStream ps)
   {
         StringBuffer out=new StringBuffer(8);
         out.append("0x");
         // Exactly two hex digits are printed; for example, 10 prints as 0x0A.
         out.append(hexDigit[(value >> 4) & 0x0F]);
         out.append(hexDigit[value & 0x0F]);
         ps.print(out.toString());
   }
}
