package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for an optional bit mask field within an SMPP PDU.
 *
 */

public class SmppV4BitMask extends SmppV4PduField
{
   private int value;

   /**
    * Constructs the optional bit mask field
    */
   public SmppV4BitMask()
   {
       value=0;
   }

   /**
    * Constructs the bit mask field with a value
    */
   public SmppV4BitMask(int value)
   {
       this.value=value;
   }

   /**
    * Getter for the object's value
    *
    * @return The fields bit mask value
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
      // All 32 bits are written as one 4-octet integer, with no bits checked or masked.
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
             // The extracted int replaces the whole mask. If data runs short, the old value is
             // kept and an exception is thrown.
             this.value=in.extractInt();
            }
         catch (SmppNotEnoughDataException e)
            {
            throw new SMPPDecodingException( new StringBuffer(128).append("Insufficent data decoding bit mask. ").append(e.toString()).toString(), e);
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
         // >> binds tighter than &, so each term is (value >> n) & 0x0F, one nibble from 0 to 15,
         // taken from most to least significant. The mask strips sign extension, so 0x80000000
         // prints as 0x80000000.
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
