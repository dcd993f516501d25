package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for a 4-byte integer field within an SMPP PDU.
 *
 */

public class SmppV4Integer4Byte extends SmppV4PduField
{
   private int value;

   /**
    * Constructs the integer field
    */
   public SmppV4Integer4Byte()
   {
       value=0;
   }

   /**
    * Constructs the integer field with an initial value
    *
    * @param value The field's initial value
    */
   public SmppV4Integer4Byte(int value)
   {
       this.value=value;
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
    * @param value The new field value
    */
   public void setValue(int value)
   {
         this.value=value;
   }

   /**
    * Encode the field and add it to the buffer.
    *
    * @param buf The buffer to which the field is to be added
    * @exception SMPPEncodingException Encoding error in a PDU field.
    */
   public void encode(SmppByteBuffer buf) throws SMPPEncodingException
   {
      // There is no range check, because every Java int fits in four octets. Negative values go
      // out as their two's complement bits.
      buf.appendInt(value);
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
             // The result is signed, so an octet pattern above 0x7FFFFFFF decodes as negative; for
             // example, 0xFFFFFFFF gives -1. If data runs short, the old value is kept.
             this.value=in.extractInt();
            }
         catch (SmppNotEnoughDataException e)
            {
            throw new SMPPDecodingException( new StringBuffer(128).append("Insufficent data decoding 4-byte integer. ").append(e.toString()).toString(), e);
            }
   }

   /**
    * Prints the object's value to a print stream
    *
    * @param ps The print stream to which the value is printed
    */
   public void print(PrintStream ps)
   {
         StringBuffer out=new StringBuffer(16);
         out.append("0x");
         // >> binds tighter than &, so each term is (value >> n) & 0x0F. The mask drops
         // sign-extended bits, so -1 prints as 0xFFFFFFFF.
         out.append(hexDigit[value >> 28 & 0x0F]);
         out.append(hexDigit[value >> 24 & 0x0F]);
         out.append(hexDigit[value >> 20 & 0x0F]);
         out.append(hexDigit[value >> 16 & 0x0F]);
         out.append(hexDigit[value >> 12 & 0x0F]);
         out.append(hexDigit[value >> 8 & 0x0F]);
         out.append(hexDigit[(value >> 4 & 0x0F)]);
         out.append(hexDigit[value & 0x0F]);
         ps.print(out.toString());
   }
}
