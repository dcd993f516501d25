package network365.agora.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * RFC822Date implements RFC822 date parsing - a simple-minded
 * tool for extracting dates of the form specified
 * in appendix D of RFC 822 (the form used in E-mail,
 * and based on Unix date formats).  The form
 *<br><br>
 *	      Thu, 22 Aug 1996 12:30:00 +0100
 *<br><br>
 * is currently supported and understood; the timezone must be
 * given as a numeric offset. Also, the day-of week prefix is optional.
 *<br><br>
 * In essence, this class is a wrapper around the usual
 * Java date classes, but with the parsing for these particular
 * date formats built in.
 *
 * @see java.util.Date
 * @see java.text.DateFormat
 *
 */
public class Rfc822Date
{

//CONSTANT DECLARATIONS

  private static final String FORMAT_STRING = "EEE, dd MMM yyyy HH:mm:ss"; //Fixed format w/o timezone


//VARIABLE DECLARATIONS

  //The fixed-format formatter:

  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( FORMAT_STRING, Locale.US );


  //Table for the month parsing:

  private static final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  /**
   * Keys are lower-case month abbreviations mapped to Calendar month numbers 0..11, so getMonth
   * matches in any case, e.g. "AUG" gives 7.
   */
  private static Hashtable monthTable = new Hashtable();

  //Initialise the table:
  static {
    for ( int i = 0; i < 12; i++ ) {
      monthTable.put( (months[ i ]).toLowerCase(), new Integer( i ) );
    }
  }

//PUBLIC METHODS

  /**
   * Format a date into a date/time string.
   *
   * @param date Date to format.
   * @return Formatted string
   */
  public static String format( Date date ) {
    // DATE_FORMAT uses the default timezone and an English locale. The numeric offset appended next yields,
    // e.g., "Thu, 22 Aug 1996 12:30:00 +0100".
    String result;
    synchronized ( DATE_FORMAT ) {
      result = DATE_FORMAT.format( date );
    }

    //Now append the timezone indicator:
    result += getTimezoneString( date );

    return result;
  }
  
  /**
   * Create a date from a string conforming to RFC882
   * 
   * @param dateStr The string to parse
   * @return The Date object parsed from the string
   * @throws Exception if parsing failed
   */
  public static Date parse( String dateStr ) throws Exception {
		
    //Remove leading & trailing spaces:
  	String temp = dateStr.trim();

  	//Snip off the leading day-of-week, if present:
  	int pos = temp.indexOf( ',' );

    // Everything up to the first comma is dropped, which makes the day-of-week optional. A comma
    // elsewhere in the string would cut into the date fields themselves.
    if ( pos != -1 ) {
      temp = temp.substring( pos + 1 );
    }

    //Extract the fields

    //Just tokenise - the syntax is too variable:
  	StringTokenizer token = new StringTokenizer( temp );
    int nTokens = token.countTokens();

    // Exactly five tokens are needed: day, month, year, time and numeric zone. A zone name or any
    // trailing text makes the count wrong and is rejected.
    if ( nTokens != 5 ) {
      String errorMsg = "RFC822 date format exception: " + dateStr;

      throw new Exception( errorMsg );
    }

    //Snarf them all up:

    String[] fields = new String[ 5 ];

    for ( int i = 0; i < 5; i++ ) {
      fields[ i ] = token.nextToken();
    }

    int nDay = getNumber( fields[ 0 ], 0, 31 );
    int nMonth = getMonth( fields[ 1 ] );
    // Two-digit years are widened by getRealYear, so 96 becomes 1996; three- and four-digit years
    // are kept as written.
    int nYear = getRealYear( getNumber( fields[ 2 ], 0, 3000 ) );
    int nSec = getTime( fields[ 3 ] );
    int nOffset = getOffset( fields[ 4 ] );

    //Now, we will have this date in GMT.  Adjust to current timezone:
  	return makeDate( nDay, nMonth, nYear, nSec, nOffset );
  }
  
//PRIVATE METHODS

  private static int getNumber( String s, int min, int max )
    throws Exception
  {
    int result = 0;

    // A NumberFormatException is rethrown unchanged, so callers see it instead of the generic
    // Exception used for range errors.
    try {
      result = Integer.parseInt( s );
    }
    catch ( NumberFormatException ex ) {
      throw ex;
    }

    // Both bounds are inclusive.
    if ( ( result < min ) || ( result > max ) ) {
      String errorMsg = "Number outsize range: " + min + "-" + max;

      throw new Exception( errorMsg );
    }

    return result;
  }

  /**
   * Return the given 2-digit numeric year as a 4-digit one: years below 50
   * are taken as 20xx, years from 50 to 99 as 19xx.
   * @param year Integer year number.
   * @return The "real" year.
   */
  private static int getRealYear( int year ) {
    int result = year;

    // Only values 0..99 are widened, e.g. 49 becomes 2049 and 50 becomes 1950.
    if ( year < 100 ) {
      if ( year < 50 ) result += 2000;
      else result += 1900;
    }

    return result;
  }

  private static int getMonth( String s )
    throws Exception
  {
    Integer n = (Integer)monthTable.get( s.toLowerCase() );

    if ( n == null ) {
      String errorMsg = "Month not recognized: " + s;

      throw new Exception( errorMsg );
    }

    return n.intValue();
  }

  private static int getTime( String s )
    throws Exception
  {
    StringTokenizer token = new StringTokenizer( s.trim(), ":" );
    int nTokens = token.countTokens();

    // Seconds are optional, and any other count of colon-separated parts is rejected.
    if ( ( nTokens != 2 ) && ( nTokens != 3 ) ) {
      String errorMsg = "Time format not recognized: " + s;

      throw new Exception( errorMsg );
    }

    //Time must be hh:mm or hh:mm:ss:

    int nSec = 0;
    int number = getNumber( token.nextToken(), 0, 23 );
    int number1 = getNumber( token.nextToken(), 0, 59 );

    if ( nTokens == 3 ) {
      nSec = getNumber( token.nextToken(), 0, 59 );
    }

    // Seconds into the day, e.g. 12:30:00 gives 0 + 60 * (30 + 60 * 12) = 45000.
    return nSec + 60 * ( number1 + 60 * ( number ) );
  }

  private static int getOffset( String s ) 
    throws Exception 
  {
    String hhmm = s.trim();
    int sign = 1;
    // The sign is searched in the untrimmed field. A field without a sign must be exactly four
    // digits and is taken as positive.
    int posPlus = s.indexOf( '+' );
    int posMinus = s.indexOf( '-' );

    if ( posPlus != -1 ) {
      hhmm = s.substring( 1 + posPlus );
    } 
    else if ( posMinus != -1 ) {
      hhmm = s.substring( 1 + posMinus );
      sign = -1;
    }

    if ( hhmm.length() != 4 ) {
      String errorMsg = "Timezone format not recognized: " + s;

      throw new Exception( errorMsg );
    }

    //OK, its "hhmm":
  	int nHour = getNumber( hhmm.substring( 0, 2 ), 0, 99 );
    int nMin = getNumber( hhmm.substring( 2 ), 0, 59 );

    // Offset in seconds, e.g. +0100 gives 1 * 60 * (0 + 60 * 1) = 3600 and -0530 gives -19800.
    return( sign * 60 * ( nMin + 60 * nHour ) );
  }


  /**
   * Create an RFC822 format timezone string in form '[sign]hhmm'
   *
   * @param date date containing the date and timezone to convert
   * @return A string giving the timezone offset for the given date.
   */
  private static String getTimezoneString( Date date ) {
    StringBuffer buffer = new StringBuffer();
    // Uses the default timezone, so the string shows the local offset in force at that date,
    // daylight saving included.
    Calendar cal = Calendar.getInstance();

    cal.setTime( date );
    
    int offset = getOffsetSeconds( cal );
    boolean negative = offset < 0;

    if ( negative ) offset = -offset;
    
    // Seconds are rounded to the nearest minute, e.g. 3629 becomes (3629 + 30) / 60 = 60 minutes.
    offset = ( offset + 30 ) / 60;
    
    int mins = offset % 60;
    int hours = offset / 60;

    // The leading space separates the zone from the seconds of the formatted time.
    buffer.append( negative ? " -" : " +" );
    if ( hours < 10 ) buffer.append( "0" );
    buffer.append( hours );
    if ( mins < 10 ) buffer.append( "0" );    
    buffer.append( mins );

    return buffer.toString();
  }

  /**
   * Return a Date corresponding to the given fields, which represent a GMT time.
   *
   * @return A Date for given fields.
   * @param nDay a value between 1 and 31.
   * @param nMonth a value between 0 and 11.
   * @param nYear the complete (ie not 2-digit) year number
   * @param nSec number of seconds into the day
   * @param nOffset timezone offset of the parsed date in seconds
   */
  private static Date makeDate( int nDay, int nMonth, int nYear, int nSec, int nOffset ) {
    Calendar cal = Calendar.getInstance();

    //Reset to 0 - otherwise initialised to time of creation!
    cal.set( nYear, nMonth, nDay, 0, 0, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    
    //Offset of the local timezone at that date:
    int offset = getOffsetSeconds( cal );
    
    //Now add the offset to get back to GMT:
    Date dt = cal.getTime();    
    long dtValue = dt.getTime() + 1000L * ( nSec - nOffset + offset );
    
    //Create the resultant date:
    Date result = new Date( dtValue );

  	return result;
  }

  private static int getOffsetSeconds( Calendar cal ) {
    // Sum of the zone and daylight-saving offsets at the calendar's instant, in seconds, e.g.
    // 3600000 + 3600000 ms gives 7200.
    return ( cal.get( Calendar.DST_OFFSET) + cal.get( Calendar.ZONE_OFFSET ) ) / 1000;
  }    
}
