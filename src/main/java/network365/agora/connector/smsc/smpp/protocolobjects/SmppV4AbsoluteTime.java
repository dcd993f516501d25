package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.PrintStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

/**
 * Absolute time is encoded by SMPP as a C-Octet String with a specific format. This class encodes and decodes
 * absolute times in that format.
 *
 */

public class SmppV4AbsoluteTime extends SmppV4PduField
{
   /** Format string used to format the date */
   public static final String DATE_FORMAT_STRING = "yyMMddHHmmss";

   /** Factor used to computer the tenths of a second */
   public static final int TENTHS_MULTIPLIER = 100;

   /** Factor used to compute the time difference value */
   public static final int DIFFERENCE_MULTIPLIER = 900000; // 15 min * 60 sec * 1000 m-sec

   /** Length of an encoded time value, excluding the terminating '\0' */
   public static final int ENCODED_TIME_LENGTH = 16;

   /** Optional absolute time value */
   private Date absTime;

   /** Object of format_string to format dates */
   private SimpleDateFormat formatter;

   /** Calendar object to compute fractional seconds */
   private GregorianCalendar calendar;

   /**
    * Construct the optional absolute time field with no initial value
    */
   public SmppV4AbsoluteTime()
      {
      absTime=null;
      init();
      }

   /**
    * Constructs the optional absolute time field set to a particular value
    *
    * @param abstime The time value to which the field is set
    */
   public SmppV4AbsoluteTime (Date abstime)
      {
       super();
       // The date is copied, so later changes to the caller's Date object do not alter this field.
       // abstime must not be null here.
       this.absTime=new Date(abstime.getTime());
       init();
      }

   /**
    * Final initializations for the date object and format object
    */
   private void init()
   {
       // The formatter and the calendar are both pinned to GMT, so encode always writes UTC
       // digits, which matches the fixed "00+" offset it appends. Each instance has its own
       // SimpleDateFormat, which is not thread-safe, so one field must not be encoded or decoded
       // from two threads at once.
       formatter = new SimpleDateFormat(DATE_FORMAT_STRING);
       formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
       // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
       // over. parse then returns null and extractTime throws.
       formatter.setLenient(false);
       calendar = new GregorianCalendar();
       calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
   }

   /**
    * Returns the objects current absolute time value
    *
    * @return The absolute time field's value, or null if none is set
    */
   public Date getValue()
   {
         if (absTime != null)
            {
            return new Date(absTime.getTime());
            }
         else
            {
            return null;
            }
   }

   /**
    * Sets the absolute time field's value.
    *
    * @param absTime The value to which the field is set
    */
   public void setValue(Date absTime)
      {
         this.absTime=absTime;
      }

   /**
    * Encode the field and add it to the buffer.  The field is encoded according to the SMPP encoding rules for dates.
    *
    * @param buf The buffer to which the field is to be added
    * @exception SMPPEncodingException Encoding error in a PDU field.
    */
   public void encode(SmppByteBuffer buf) throws SMPPEncodingException
      {
         // An unset time is written as a single zero byte, an empty C-Octet String, which decode
         // reads back as null.
         if (this.absTime==null)
            {
            buf.appendByte((byte)0);
            return;
            }

         StringBuffer outStr = new StringBuffer(32);

         // Format the portion of the time to the nearest second

         outStr.append(formatter.format(this.absTime));

         // Extract the milliseconds part of the time

         calendar.setTime(this.absTime);
         // Milliseconds divided by 100 give one tenths digit from 0 to 9. For example,
         // 12:00:05.789 gives tenths 7, so the seconds "05" are followed by "7".
         outStr.append(calendar.get(Calendar.MILLISECOND)/TENTHS_MULTIPLIER);

         // A zero quarter-hour difference with '+' marks the time as GMT. This completes the 16
         // characters: 12 date-time digits, tenths, two difference digits and the sign.
         outStr.append("00+");

         // Append the resulting encoding to the buffer

         buf.appendCString(outStr.toString());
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
            String absTimeStr = in.extractCString();

            int len = 0;

            // A null or empty string means the optional field is absent, and any earlier value is
            // cleared.
            if (absTimeStr == null || (len = absTimeStr.length()) == 0)
               {
               absTime=null;
               return;
               }

            // Length should be 16 (12 digits of date-time, tenths, 2-digit difference and +/-)

            if (len != ENCODED_TIME_LENGTH)
               {
               throw new SMPPDecodingException( new StringBuffer(64). append("Invalid time field: ").append(absTimeStr).append(". Length is incorrect.").toString());
               }

            this.absTime = extractTime(absTimeStr);
            }
         catch (SmppNotEnoughDataException ne)
            {
            throw new SMPPDecodingException(new StringBuffer(64).append("Out of data decoding date field. ").append(ne.toString()).toString());
            }
      }

   private Date extractTime(String abstime) throws SMPPDecodingException
   {
       try
            {
            // Parse the time up to the fractional second

            ParsePosition p = new ParsePosition(0);
            // This ParsePosition form of parse returns null instead of throwing when the 12 digits
            // do not form a valid GMT time.
            Date d = formatter.parse(abstime.substring(0, 12), p);

             if (d != null)
                {
               long l = d.getTime();
               int tenths = Integer.parseInt(abstime.substring(12, 13));
               // The difference counts quarter hours: "08" is 8 * 900000 = 7200000 ms, which is
               // two hours.
               int difference = Integer.parseInt(abstime.substring(13, 15));

               // Scale the tenths of a second

               tenths *= TENTHS_MULTIPLIER;

               // Compute the time difference from GMT

               difference *= DIFFERENCE_MULTIPLIER;

               char shiftCh = abstime.charAt(15);

               // '+' marks a local time ahead of GMT, so the offset is subtracted, and '-' adds it.
               // Any other final character falls through to the exception below.
               if (shiftCh == '+')
                  {
                  return new Date(l + tenths - difference);
                  }
               else if(shiftCh == '-')
                  {
                  return new Date(l + tenths + difference);
                  }
                }
         } catch (NumberFormatException ignored) {}

         // Reached on a null parse, a non-numeric tenths or difference digit, or an unknown sign
         // character.
         throw new SMPPDecodingException(new StringBuffer(64).append("Failed to decode time field: ").append(abstime).toString());
   }

  /**
    * Prints the object's value to a print stream
    *
    * @param ps The print stream to which the value is printed */
   public void print(PrintStream ps)
   {
         if (absTime != null)
            {
             // No time zone is set on this formatter, so the value prints in the JVM default zone,
             // which the z letter names.
             SimpleDateFormat fmtr=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS z");
               ps.print(fmtr.format(absTime));
            }
            else
            {
                ps.print("<empty>");
            }
   }

}
