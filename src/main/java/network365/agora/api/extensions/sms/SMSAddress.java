package network365.agora.api.extensions.sms;

import java.util.Hashtable;
import java.util.Iterator;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;

/**
 * Agora Any-To-Any Messaging
 * SMS Address class
 */
public class SMSAddress {

  //**************************************************************************
  //Encoding maps
  //**************************************************************************

  private static Hashtable tonDecodeMap = new Hashtable();
  private static Hashtable npiDecodeMap;
  private static Hashtable tonEncodeMap;
  private static Hashtable npiEncodeMap;

  static {
    // tonDecodeMap is already assigned here because its field initializer comes before this block
    // in the source, and static initializers run in textual order.
    tonDecodeMap.put("abbreviated", new Integer(TON.ABBREVIATED));
    tonDecodeMap.put("alphanumeric", new Integer(TON.ALPHANUMERIC));
    // "default" maps to the same code as "international", which equals TON.DEFAULT_VALUE, so two
    // names share one code.
    tonDecodeMap.put("default", new Integer(TON.INTERNATIONAL));
    tonDecodeMap.put("international", new Integer(TON.INTERNATIONAL));
    tonDecodeMap.put("national", new Integer(TON.NATIONAL));
    tonDecodeMap.put("network-specific", new Integer(TON.NETWORK_SPECIFIC));
    tonDecodeMap.put("reserved", new Integer(TON.RESERVED));
    tonDecodeMap.put("subscriber", new Integer(TON.SUBSCRIBER));
    tonDecodeMap.put("unknown", new Integer(TON.UNKNOWN));

    npiDecodeMap = new Hashtable();
    // As for TON, "default" and "isdn" both map to ISDN, which equals NPI.DEFAULT_VALUE.
    npiDecodeMap.put("default", new Integer(NPI.DEFAULT_VALUE));
    npiDecodeMap.put("ermes", new Integer(NPI.ERMES));
    npiDecodeMap.put("esme-specific-1", new Integer(NPI.ESME_SPECIFIC_1));
    npiDecodeMap.put("esme-specific-2", new Integer(NPI.ESME_SPECIFIC_2));
    npiDecodeMap.put("isdn", new Integer(NPI.ISDN));
    npiDecodeMap.put("national", new Integer(NPI.NATIONAL));
    npiDecodeMap.put("private", new Integer(NPI.PRIVATE));
    // Only 0x0F is named "reserved". Codes 2, 7 and 11 to 14 have no name, so getNPIAsString
    // returns null for them.
    npiDecodeMap.put("reserved", new Integer(NPI.RESERVED));
    npiDecodeMap.put("telex", new Integer(NPI.TELEX));
    npiDecodeMap.put("unknown", new Integer(NPI.UNKNOWN));
    npiDecodeMap.put("x121", new Integer(NPI.X121));

    //generate the encode maps from the decode maps
    tonEncodeMap = new Hashtable();
    Iterator keys = tonDecodeMap.keySet().iterator();
    while (keys.hasNext()) {
      String key = (String)keys.next();

      //don't add the code associated with "default"!
      if (! key.equals("default")) {
        // Leaving out "default" keeps one name per code. Without it, the entry for 1 would depend
        // on Hashtable iteration order and could read "default" instead of "international".
        tonEncodeMap.put(tonDecodeMap.get(key), key);
      }
    }

    npiEncodeMap = new Hashtable();
    keys = npiDecodeMap.keySet().iterator();
    while (keys.hasNext()) {
      String key = (String)keys.next();

      //don't add the code associated with "default"!
      if (! key.equals("default")) {
        // Same rule as for TON: code 1 maps back to "isdn", never "default".
        npiEncodeMap.put(npiDecodeMap.get(key), key);
      }
    }
  }

  /**
   * Fields are not validated. ton and npi may hold any int, and address may be null or empty.
   */
  protected String address;
  protected int ton;
  protected int npi;

  //**************************************************************************
  //Constructors and Factory Methods
  //**************************************************************************

  /**
   * Constructs an SMS address object using the specified MSISDN number.
   * The TON will be set as {@link TON#DEFAULT_VALUE} and the NPI as
   * {@link NPI#DEFAULT_VALUE}.
   */
  public SMSAddress(String msisdn) {
    // The one-argument form uses TON 1 and NPI 1. fromAddress instead uses 0 for a missing TON or
    // NPI.
    this.address = msisdn;
    this.ton = TON.DEFAULT_VALUE;
    this.npi = NPI.DEFAULT_VALUE;
  }

  // **************************************************

  /**
   * Constructs an SMS address object with the specified MSISDN number
   * and TON, and with NPI set to {@link NPI#DEFAULT_VALUE}.
   */
  public SMSAddress(String msisdn, int ton) {
    this.address = msisdn;
    this.ton = ton;
    this.npi = NPI.DEFAULT_VALUE;
  }

  // **************************************************

  /**
   * Constructs an SMS address object with the specified MSISDN number
   * and TON, and with NPI set to {@link NPI#DEFAULT_VALUE}.
   */
  public SMSAddress(String msisdn, String ton) {
    this.address = msisdn;
    // decTon is case-insensitive, so "National" gives TON.NATIONAL. An unknown name throws
    // IllegalArgumentException, and a null name throws NullPointerException from toLowerCase.
    this.ton = decTon(ton);
    this.npi = NPI.DEFAULT_VALUE;
  }

  // **************************************************

  /**
   * Constructs an SMS address object with the specified MSISDN number,
   * TON, and NPI.
   */
  public SMSAddress(String msisdn, int ton, int npi) {
    this.address = msisdn;
    this.ton = ton;
    this.npi = npi;
  }

  // **************************************************

  /**
   * Constructs an SMS address object with the specified MSISDN number,
   * TON, and NPI.
   */
  public SMSAddress(String msisdn, String ton, String npi) {
    this.address = msisdn;
    this.ton = decTon(ton);
    // decTon runs first, so a bad TON is reported even when the NPI name is also bad.
    this.npi = decNpi(npi);
  }

  //**************************************************************************
  //getters
  //**************************************************************************

  /** Gets the MSISDN number component. */
  public String getAddress() {
    return address;
  }

  // **************************************************

  /** Gets the TON value for this address. */
  public int getTON() {
    return ton;
  }

  // **************************************************

  /** Gets the TON value for this address as a String. */
  public String getTONAsString() {
    // Returns null for a ton with no name, such as 8. DEFAULT_VALUE gives "international".
    return (String)tonEncodeMap.get(new Integer(ton));
  }

  // **************************************************

  /** Gets the NPI value for this address. */
  public int getNPI() {
    return npi;
  }

  // **************************************************

  /** Gets the NPI value for this address as a String. */
  public String getNPIAsString() {
    // Returns null for unnamed codes, such as 2. DEFAULT_VALUE gives "isdn".
    return (String)npiEncodeMap.get(new Integer(npi));
  }

  //**************************************************************************
  //toAddress
  //**************************************************************************

  /**
   * Returns an equivalent agora.Address object.
   */
  public Address toAddress() {
    // TON and NPI are always written, even at their defaults, so fromAddress reads them back
    // instead of falling back to 0.
    Address propAddr = MessageFactory.createAddress();
    propAddr.setString(Prop.ADDRESS_TYPE, ADDRESS_TYPE);
    propAddr.setString(Prop.ADDRESS, address);
    propAddr.setInt(SMSProp.SMS_TON, ton);
    propAddr.setInt(SMSProp.SMS_NPI, npi);
    return propAddr;
  }

  //**************************************************************************
  //fromAddress
  //**************************************************************************

  /** Returns true if the given PropertySet is an SMS Address, false otherwise. */
  public static final boolean isAddressType(PropertySet propAddress) {
    try {
      String atype = propAddress.getString(Prop.ADDRESS_TYPE);

      // The check is case-sensitive: a type of "sms" is not an SMS address.
      if (! atype.equals(ADDRESS_TYPE)) {
        return false;
      }

      return true;
    }
    catch (PropertyNotFoundException pnfe) {
      // Only a missing ADDRESS_TYPE gives false here. Any other exception from the property set
      // propagates.
      return false;
    }
  }

  /** Returns true if the given type ID is "SMS" */
  public static final boolean isAddressType(String typeToCheck) {
    // Case-sensitive, and a null argument throws NullPointerException.
    return typeToCheck.equals(ADDRESS_TYPE);
  }

  // **************************************************

  /**
   * Returns a new SMS Address object based on the given PropertySet,
   * or throws an InvalidAddressFormatException if the PropertySet does
   * not represent an SMSAddress.
   */
  public static final SMSAddress fromAddress(PropertySet propAddress)
      throws InvalidAddressFormatException {

    //if the property set isn't a valid
    // SMS Address then an exception is thrown
    if (isAddressType(propAddress)) {
      try {
        // A set without ADDRESS falls through to InvalidAddressFormatException, even when its type
        // is "SMS".
        if (propAddress.containsProperty(Prop.ADDRESS)) {
          String address = propAddress.getString(Prop.ADDRESS);

          // A missing TON or NPI becomes 0 (UNKNOWN), not DEFAULT_VALUE as in the constructors.
          int ton = 0;
          int npi = 0;

          if (propAddress.containsProperty(SMSProp.SMS_TON)) {
            ton = propAddress.getInt(SMSProp.SMS_TON);
          }

          if (propAddress.containsProperty(SMSProp.SMS_NPI)) {
            npi = propAddress.getInt(SMSProp.SMS_NPI);
          }

          return new SMSAddress(address, ton, npi);
        }
      }
      catch (PropertyNotFoundException pnfe) {
      }
    }

    // Reached for a non-SMS type, a missing address, or a PropertyNotFoundException from the reads
    // above.
    throw new InvalidAddressFormatException();
  }

  //**************************************************************************
  //toString
  //**************************************************************************

  public static final String ADDRESS_TYPE = "SMS";
  private static final String ADDRESS_TYPE_COLON = ADDRESS_TYPE + ":";

  // **************************************************

  /** Returns the address component prefixed with "SMS:". */
  public String toString() {
    // Defaults are left out so that fromString rebuilds them. For example, ("123", 1, 1) gives
    // "SMS:123" and ("123", 2, 8) gives "SMS:123:2:8". An address containing ':' is written as is
    // and would not parse back to the same fields.
    if (ton == TON.DEFAULT_VALUE && npi == NPI.DEFAULT_VALUE) {
      return new StringBuffer().
          append(ADDRESS_TYPE_COLON).append(address).toString();
    }
    else {
      return new StringBuffer().
        append(ADDRESS_TYPE_COLON).append(address).
        append(":").append(ton).append(":").append(npi).toString();
    }
  }

  //**************************************************************************
  //fromString
  //**************************************************************************

  /** Returns true if a string starts with "SMS:". */
  public static final boolean isAddressString(String string) {
    // The prefix check is case-sensitive, and a null string throws NullPointerException.
    if (string.startsWith(ADDRESS_TYPE_COLON)) {
      return true;
    }
    return false;
  }

  // **************************************************

  /**
   * Uses a String of the form "SMS:address" or "SMS:address:ton:npi" to
   * create a SMS object.
   * Throws an exception if the string is not a valid SMS address.
   */
  public static final SMSAddress fromString(String string)
      throws InvalidAddressFormatException {

    if (isAddressString(string)) {
      // iAddress is 4, the length of "SMS:".
      int iAddress = ADDRESS_TYPE_COLON.length();
      int iSep1 = string.indexOf(':', iAddress);

      // With no further colon, the rest is the address and may be empty: "SMS:" yields address ""
      // with default TON and NPI.
      if (iSep1 == -1) {
        //note that self-formed bounds-checking is okay here!
        return new SMSAddress(string.substring(iAddress));
      }
      else {
        int iSep2 = string.indexOf(':', iSep1 + 1);

        // Exactly one colon after the address, as in "SMS:123:1", leaves iSep2 at -1 and ends in
        // InvalidAddressFormatException.
        if (iSep2 != -1) {
          try {
            String address = string.substring(iAddress, iSep1);
            // Integer.decode also accepts "0x0F", "#F", a leading-zero octal such as "010" (8) and
            // negatives. The numbers are not range-checked. Extra colons, as in "SMS:1:2:3:4",
            // leave "3:4" for npi, which fails to decode.
            int ton = Integer.decode(string.substring(iSep1 + 1, iSep2)).intValue();
            int npi = Integer.decode(string.substring(iSep2 + 1)).intValue();
            return new SMSAddress(address, ton, npi);
          }
          catch (NumberFormatException nfe) {
            //then return an exception because we've failed to parse the
            //address string
          }
        }
      }
    }

    throw new InvalidAddressFormatException();
  }

  //**************************************************************************
  //private methods
  //**************************************************************************

  private int decTon(String tonName) {
    Integer i = (Integer)tonDecodeMap.get(tonName.toLowerCase());
    if (i != null) {
      return i.intValue();
    }
    else {
      // Gives, for example, "Invalid TON string [foo] in address".
      String s = new StringBuffer(64).append("Invalid TON string [").
                                      append(tonName).
                                      append("] in address").
                                      toString();
      throw new IllegalArgumentException(s);
    }
  }

  /**
   * Same contract as decTon: case-insensitive, IllegalArgumentException for an unknown name,
   * NullPointerException for null.
   */
  private int decNpi(String npiName) {
    Integer i = (Integer)npiDecodeMap.get(npiName.toLowerCase());
    if (i != null) {
      return i.intValue();
    }
    else {
      String s = new StringBuffer(64).append("Invalid NPI string [").
                                      append(npiName).
                                      append("] in address").
                                      toString();
      throw new IllegalArgumentException(s);
    }
  }

  //**************************************************************************
  //Type of Number
  //**************************************************************************
  /** SMS Type Of Number. */
  public interface TON {
    /** Unknown TON. */
    public static final int UNKNOWN = 0x00;
    /** International TON. */
    public static final int INTERNATIONAL = 0x01;
    /** National TON. */
    public static final int NATIONAL = 0x02;
    /** Network Specific TON. */
    public static final int NETWORK_SPECIFIC = 0x03;
    /** Subscriber TON. */
    public static final int SUBSCRIBER = 0x04;
    /** Alphanumeric TON. */
    public static final int ALPHANUMERIC = 0x05;
    /** Abbreviated TON. */
    public static final int ABBREVIATED = 0x06;
    /** Reserved TON. */
    public static final int RESERVED = 0x07;
    /** Default TON Value (International). */
    public static final int DEFAULT_VALUE = INTERNATIONAL;
  }

  //**************************************************************************
  //Numbering Plan Identification
  //**************************************************************************
  /** SMS Numbering Plan Identification. */
  public interface NPI {
    /** Unknown NPI. */
    public static final int UNKNOWN = 0x00;
    /** ISDN NPI. */
    public static final int ISDN = 0x01;
    // Reserved 2
    /** X.121 NPI. */
    public static final int X121 = 0x03;
    /** Telex NPI. */
    public static final int TELEX = 0x04;
    /** ESME Specific Number Plan #1. */
    public static final int ESME_SPECIFIC_1 = 0x05;
    /** ESME Specific Number Plan #2. */
    public static final int ESME_SPECIFIC_2 = 0x06;
    // Reserved 7
    /** National NPI. */
    public static final int NATIONAL = 0x08;
    /** Private NPI. */
    public static final int PRIVATE = 0x09;
    /** ERMES NPI. */
    public static final int ERMES = 0x0a;
    // Reserved 11-13
    /** Reserved NPI. */
    public static final int RESERVED = 0x0F;
    /** Default NPI Value (ISDN). */
    public static final int DEFAULT_VALUE = ISDN;
  }

}
