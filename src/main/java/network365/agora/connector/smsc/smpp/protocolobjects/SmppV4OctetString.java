package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * This class is used for a fixed or variable length set of octets within
 * an SMPP PDU.
 *
 */

public class SmppV4OctetString extends SmppV4PduField
{
   /** Maximum length of the octets (0-no limit) */
   protected int maxlen;

   /** Octets making up the field */
   protected byte[] octs;

   /**
    * Constructs the octet string field
    */
   public SmppV4OctetString()
   {
       // An empty array rather than null means getValue, encode and print never meet a null array.
       maxlen=0;
       octs=new byte[0];
   }

   /**
    * Constructs the octet string field
    *
    * @param maxlen Maximum length of octet string
    */
   public SmppV4OctetString(int maxlen)
   {
       this.maxlen=maxlen;
       octs=new byte[0];
   }

   /**
    * Constructs the octet string field with an initial value
    *
    * @param octs Array of octets making up the fields value.
    */
   public SmppV4OctetString(byte[] octs)
   {
       // maxlen keeps its default of 0, so this field has no length limit.
       this.setValue(octs);
   }

   /**
    * Constructs the octet string field with an initial value
    *
    * @param maxlen Maximum length of octet string
    * @param octs Array of octets making up the fields value.
    */
   public SmppV4OctetString(int maxlen, byte[] octs)
   {
       this.maxlen=maxlen;
       this.setValue(octs);
   }

   /**
    * Getter for the object's value
    *
    * @return An array containing the octets from the string field
    */
   public byte[] getValue()
   {
       // A copy is returned, so callers cannot change the stored octets through it.
       byte[] ret=new byte[octs.length];
       System.arraycopy(octs, 0, ret, 0, octs.length);
       return ret;
   }

   /** Setter for the object's value
    *
    * @param octs New content for the octet string
    */
   public void setValue(byte[] octs)
   {
       // The argument is copied, and null becomes an empty array, so octs is never null after this
       // call.
       if (octs != null)
          {
           this.octs=new byte[octs.length];
           System.arraycopy(octs, 0, this.octs, 0, octs.length);
          }
       else
          {
            this.octs=new byte[0];
          }
   }

   /**
    * Encode the field and add it to the buffer.
    *
    * @param buf The buffer to which the field is to be added
    * @exception SMPPEncodingException Encoding error in a PDU field.
    */
   public void encode(SmppByteBuffer buf) throws SMPPEncodingException
   {
         // Only the raw octets are written, with no length prefix or terminator. The reader must
         // learn the length elsewhere and pass it to decode.
         if (this.maxlen != 0 && this.octs.length > this.maxlen)
            {
            throw new SMPPEncodingException(new StringBuffer(128).append("The size of the field value (").append(octs.length).append(" bytes) exceeds the maximum size for the field (").append(maxlen).append(" bytes).").toString());
            }

         buf.appendBytes(this.octs);
   }

   /**
    * Decode a field from the octets at the input stream
    *
    * @param in Octets from which the field is decoded
    * @param length Length of the field in octets
    *
    * @exception SMPPDecodingException Unrecoverable error decoding a PDU
    */
   public void decode(SmppByteBuffer in, int length) throws SMPPDecodingException
   {
         // The limit is checked before extraction, so an oversize length throws without
         // extractBytes being called.
         if (this.maxlen != 0 && length > this.maxlen)
            {
            throw new SMPPDecodingException(new StringBuffer(128).append("The requested value (").append(length).append(" bytes) exceeds the maximum size for the field (").append(maxlen).append(" bytes).").toString());
            }

         try
            {
             this.octs=in.extractBytes(length);
            }
         catch (SmppNotEnoughDataException e)
            {
             throw new SMPPDecodingException(new StringBuffer(128).append("Out of data attempting to extract ").append(length).append(" octets from decode buffer. ").append(e.toString()).toString(), e);
            }
   }

   /**
    * Prints the object's value to a print stream
    *
    * @param ps The print stream to which the value is printed
    */
   public void print(PrintStream ps)
   {
         for (int i=0;i<octs.length;++i)
             {
             ps.print("0x");
             // The 0x0F mask drops the sign-extended bits of negative bytes. Output looks like
             // "0x01 0xAB", with spaces only between octets.
             ps.print(hexDigit[(octs[i] >> 4) & 0x0F]);
             ps.print(hexDigit[(octs[i] & 0x0F)]);

             if (i < octs.length - 1)
                {
                ps.print(' ');
                }
             }
   }
}
