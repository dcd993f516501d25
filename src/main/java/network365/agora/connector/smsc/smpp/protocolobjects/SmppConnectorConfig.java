/*
 * Holds SMSC connector settings on top of SmppConfig and checks each value as it is set: charset
 * names must be supported by the JVM, the recipient batch size must be 1 to 255, and the default
 * charset type must be one of the Charset constants. The two map-string setters parse
 * comma-separated key=value pairs into a DCS-to-charset map and its reverse, keeping both the raw
 * string and the parsed map. Invalid input raises IllegalArgumentException before any field is
 * changed, so earlier values survive.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;

import network365.agora.utils.AliasedCharsets;

public class SmppConnectorConfig extends SmppConfig {
	private final static int    DEFAULT_RECIPIENT_BATCH_SIZE = 20;

	private final static String DEFAULT_USER_DCS_TO_CHARSET_MAP = "";
	private final static String DEFAULT_USER_CHARSET_TO_DCS_MAP = "";

	private final static String DCS_TO_CHARSET_MAP_DELIMITER      = ",";
	private final static String DCS_TO_CHARSET_MAP_PAIR_DELIMITER = "=";

	private final static int DEFAULT_SMSC_DEFAULT_CHARSET_TYPE = Charset.ETSIGSM;

	//Fields
	private String smscDefaultCharset = "";
	/**
	 * Defaults to UTF-16BE while the primary charset starts empty; setting either one to null or
	 * empty stores an empty string without validation.
	 */
	private String smscSecondaryCharset = "UTF-16BE";
	private boolean convertAsciiToWideEnabled;

	/**
	 * Null until a non-empty map string or setDcsToCharsetMap supplies one; keys are Integer DCS
	 * values and values are charset names.
	 */
	private HashMap dcsToCharsetMap;
	private String dcsToCharsetMapString = "";

	/**
	 * Reverse of the DCS map: keys are charset names and values are Integer DCS values.
	 */
	private HashMap charsetToDcsMap;
	private String charsetToDcsMapString = "";

	private int recipientBatchSize = DEFAULT_RECIPIENT_BATCH_SIZE;

	private int smscDefaultCharsetType = DEFAULT_SMSC_DEFAULT_CHARSET_TYPE;

	// Methods

	public final String getSmscDefaultCharset() {return smscDefaultCharset;}
	public final void setSmscDefaultCharset(String smscDefaultCharset) {
		if (smscDefaultCharset == null || smscDefaultCharset.equals("")) {
			this.smscDefaultCharset = "";
		} else {
			checkSmscCharset(smscDefaultCharset);
			this.smscDefaultCharset = smscDefaultCharset;
		}
	}

	public String getSmscSecondaryCharset() {return this.smscSecondaryCharset;}
	public void setSmscSecondaryCharset(String smscSecondaryCharset) {
		if (smscSecondaryCharset == null || smscSecondaryCharset.equals("")) {
			this.smscSecondaryCharset = "";
		} else {
			checkSmscCharset(smscSecondaryCharset);
			this.smscSecondaryCharset = smscSecondaryCharset;
		}
	}

	public boolean getConvertAsciiToWideEnabled() {
		return convertAsciiToWideEnabled;
	}
	public void setConvertAsciiToWideEnabled(boolean b) {
		convertAsciiToWideEnabled = b;
	}

	public final HashMap getDcsToCharsetMap() {return dcsToCharsetMap;}
	public final void setDcsToCharsetMap(HashMap dcsToCharsetMap) {this.dcsToCharsetMap = dcsToCharsetMap;}

	public String getDcsToCharsetMapString() {return dcsToCharsetMapString;}
	public void setDcsToCharsetMapString(String s) {
		// A null or empty string stores "" but leaves the previously parsed map in place.
		if (s == null) s = "";
		if (s.length() > 0)
			setDcsToCharsetMap(parseMapString(s, true));
		dcsToCharsetMapString = s;
	}

	public final HashMap getCharsetToDcsMap() {return charsetToDcsMap;}
	public final void setCharsetToDcsMap(HashMap charsetToDcsMap) {this.charsetToDcsMap = charsetToDcsMap;}

	public String getCharsetToDcsMapString() {
		return charsetToDcsMapString;
	}
	public void setCharsetToDcsMapString(String s) {
		if (s == null) s = "";
		// Same order as the DCS setter: a parse failure leaves both fields unchanged.
		if (s.length() > 0)
			setCharsetToDcsMap(parseMapString(s, false));
		charsetToDcsMapString = s;
	}

	public final int getRecipientBatchSize() {return recipientBatchSize;}
	public final void setRecipientBatchSize(int recipientBatchSize) {
		if (recipientBatchSize < 1 || recipientBatchSize > 255)
			throw new IllegalArgumentException(new StringBuffer(64)
				.append("Invalid recipient batch size specified: ")
				.append(recipientBatchSize).append(". ")
				.append("Legal values are 1 to 255.").toString());
		this.recipientBatchSize = recipientBatchSize;
	}

	public int getSMSCCharset() {
		return smscDefaultCharsetType;
	}
	/**
	 * Only the three Charset constants 0, 1 and 2 are accepted; anything else throws and keeps the
	 * old type.
	 */
	public void setSMSCCharset(int charset) {
		switch (charset) {
			case Charset.ETSIGSM:
			case Charset.LOGICATELEPATH:
			case Charset.OTHER:
				this.smscDefaultCharsetType = charset;
				break;
			default:
				throw new IllegalArgumentException("Illegal Default Charset selected.");
		}
	}

	/**
	 * Splits on ',' and then on the first '=' of each pair, trimming both sides. For example, "
	 * 0=ISO-8859-1, 8=UTF-16BE" with dcsKey true gives {0 -> ISO-8859-1, 8 -> UTF-16BE}; with
	 * dcsKey false each pair is read as charset=dcs and builds the reverse map. Blank pairs are
	 * skipped, and a repeated key keeps its last value.
	 */
	private final HashMap parseMapString(String map, boolean dcsKey) {
		map = (map != null ? map.trim() : "");
		HashMap temp = new HashMap();
		if (map.length() > 0) {
			StringTokenizer st = new StringTokenizer(map,DCS_TO_CHARSET_MAP_DELIMITER);
			while (st.hasMoreTokens()) {
				String pair = (st.nextToken()).trim();
				if (pair.length() == 0)
					continue;
				int pairDelimiterIndex = pair.indexOf(DCS_TO_CHARSET_MAP_PAIR_DELIMITER);
				// Rejects a pair with no '=', an empty key such as "=x", or an '=' as its last
				// character such as "8=".
				if (pairDelimiterIndex <= 0 || pairDelimiterIndex >= (pair.length() - 1))
					throw new IllegalArgumentException("Invalid format for DCS to character set map.");
				String key   = pair.substring(0, pairDelimiterIndex).trim();
				String value = pair.substring(pairDelimiterIndex + DCS_TO_CHARSET_MAP_PAIR_DELIMITER.length()).trim();
				if (dcsKey) {
					try {
						// getBytes with the name used as the charset only tests that the JVM
						// supports it; the bytes are discarded.
						value.getBytes(value);
						Integer dcs   = new Integer(Integer.parseInt(key));
						temp.put(dcs, value);
					} catch (UnsupportedEncodingException ex) {
						throw new IllegalArgumentException(new StringBuffer()
						.append("Character set '").append(value).append("' is not supported.")
						.toString());
					} catch (NumberFormatException nfee) {
						throw new IllegalArgumentException(new StringBuffer()
						.append(key).append("' is not a number.")
						.toString());
					}
				} else {
					try {
						//we have to do this to cause an exception if a charset is not supported.
						key.getBytes(key);
						Integer dcs   = new Integer(Integer.parseInt(value));
						temp.put(key, dcs);
					} catch (UnsupportedEncodingException ex) {
						throw new IllegalArgumentException(new StringBuffer()
						.append("Character set '").append(key).append("' is not supported.")
						.toString());
					} catch (NumberFormatException nfee) {
						throw new IllegalArgumentException(new StringBuffer()
						.append(value).append("' is not a number.")
						.toString());
					}
				}
			}
		}
	return temp;
	}

	/**
	 * Resolves the name through AliasedCharsets before the JVM check, so a name is accepted when
	 * its looked-up form is supported.
	 */
	private final void checkSmscCharset(String charset) {
		try {
			charset.getBytes(AliasedCharsets.lookup(charset));
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException(new StringBuffer()
				.append("Character set '").append(charset).append("' is not supported.")
				.toString());
		}
	}

	/**
	 * The only values setSMSCCharset accepts.
	 */
	public interface Charset {
		public int ETSIGSM = 0;
		public int LOGICATELEPATH = 1;
		public int OTHER = 2;
	}
}
