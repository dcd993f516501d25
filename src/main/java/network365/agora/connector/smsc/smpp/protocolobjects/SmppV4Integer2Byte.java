package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for a 2-byte integer field within an SMPP PDU.
 *
 */

public class SmppV4Integer2Byte extends SmppV4PduField
{
   private int value;

   /**
    * Constructs the integer field
    */
   public SmppV4Integer2Byte()
   {
       value=0;
   }

   /**
    * Constructs the integer field with a value
    */
   public SmppV4Integer2Byte(int i)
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
         // The range is 0..65535. The short cast below keeps the same 16 bits; for example, 40000
         // becomes short -25536, bit pattern 0x9C40.
         if (value<0 || value>0xFFFF)
            {
            throw new SMPPEncodingException("2-byte integer value out of range");
            }
         buf.appendShort((short)value);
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
                // Masking with 0xFFFF restores the unsigned value, so 0x9C40 decodes as 40000, not
                // -25536. If data runs short, the old value is kept.
                value=in.extractShort() & 0x0FFFF;
            }
         catch (SmppNotEnoughDataException e)
            {
                throw new SMPPDecodingException("Insufficient data to decode 2-byte int.", e);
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
         // Four hex digits are printed; for example, 300 prints as 0x012C.
         out.append(hexDigit[(value >> 12) & 0x0F]);
         out.append(hexDigit[(value >> 8) & 0x0F]);
         out.append(hexDigit[(value >> 4) & 0x0F]);
         out.append(hexDigit[value & 0x0F]);
         ps.print(out.toString());
   }
}
