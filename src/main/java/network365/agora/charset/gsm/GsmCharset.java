/*
 * Translates between Unicode text and GSM-coded bytes through lookup tables that the static
 * initializer builds once from the pair table and that all instances share. Decoding passes each
 * byte through the instance's byte-to-code remap, then looks up gsmToUni, or gsmEscToUni for the
 * byte after an escape. Encoding looks each char up in the paged uniToGsm table, whose short
 * entries hold the GSM code in the low byte plus escape and invalid flags. Each instance adds only
 * its two remap tables and one reusable char buffer for encoding Strings.
 */
package network365.agora.charset.gsm;

import java.io.UnsupportedEncodingException;

/*
 * Conversions between the GSM 7-bit default alphabet and Unicode.
 *
 * Only the main GSM character set and its escape table are supported.
 */
public class GsmCharset
{
	/**
	 * When true, mapping entries that are ignored (duplicates, negative values, unknown prefixes)
	 * are reported on standard output while the tables are built.
	 */
	protected static final boolean DIAGNOSE_MAPPINGS = true;

	public static final int UNKNOWN_UNICODE_CHAR = 0x1A;
	public static final int UNKNOWN_GSM_CHAR = 0x60;
	public static final int ESC_CHAR = 0x1B;

	/**
	 * Flag bits in uniToGsm entries: ESCAPE means the code must be written after an ESC byte, and
	 * INVALID marks a Unicode char with no mapping. Both lie above the low byte that holds the GSM
	 * code.
	 */
	protected static final short U2GCODE_ESCAPE = (short)0x8000;
	protected static final short U2GCODE_INVALID = 0x4000;

	protected static final char GSM2UNI_UNASSIGNED = UNKNOWN_UNICODE_CHAR;
	/**
	 * Entry for unmapped Unicode chars: it is flagged invalid, but its low byte is still 0x60,
	 * which lossy encoding writes as a placeholder.
	 */
	protected static final short UNI2GSM_UNASSIGNED = U2GCODE_INVALID | UNKNOWN_GSM_CHAR;

	protected static char[] gsmToUni;
	protected static char[] gsmEscToUni;
	/**
	 * Two-level table indexed first by a char's high byte, then by its low byte; for example,
	 * 0x20AC is read from uniToGsm[0x20][0xAC].
	 */
	protected static short[][] uniToGsm;
	/**
	 * Shared all-unassigned page that every untouched uniToGsm slot points at. It is never
	 * written, so updateUniToGsm swaps in a copy before storing a mapping.
	 */
	protected static short[] uniToGsmInvalid;

	protected static byte[] defaultCodeToByteRemapTable;
	protected static byte[] defaultByteToCodeRemapTable;

	/*
	 * Pairs of <GSM code>, <Unicode char>. Codes of the form 0x1Bxx denote
	 * the escaped GSM character xx.
	 */
	protected static final int[] gsmToUnicodeTranslationTable =
	{
		0x0000, 0x40, 0x0001, 0xA3, 0x0002, 0x24, 0x0003, 0xA5, 0x0004, 0xE8, 0x0005, 0xE9, 0x0006, 0xF9, 0x0007, 0xEC,
		0x0008, 0xF2, 0x0009, 0xC7, 0x000A, 0x0A, 0x000B, 0xD8, 0x000C, 0xF8, 0x000D, 0x0D, 0x000E, 0xC5, 0x000F, 0xE5,
		0x0010, 0x0394, 0x0011, 0x5F, 0x0012, 0x03A6, 0x0013, 0x0393, 0x0014, 0x039B, 0x0015, 0x03A9, 0x0016, 0x03A0,
		0x0017, 0x03A8, 0x0018, 0x03A3, 0x0019, 0x0398, 0x001A, 0x039E,
		0x1B0A, 0x0C, 0x1B14, 0x5E, 0x1B28, 0x7B, 0x1B29, 0x7D, 0x1B2F, 0x5C, 0x1B3C, 0x5B, 0x1B3D, 0x7E,
		0x1B3E, 0x5D, 0x1B40, 0x7C, 0x1B65, 0x20AC,
		0x001C, 0xC6, 0x001D, 0xE6, 0x001E, 0xDF, 0x001F, 0xC9, 0x0020, 0x20, 0x0021, 0x21, 0x0022, 0x22, 0x0023, 0x23,
		0x0024, 0xA4, 0x0025, 0x25, 0x0026, 0x26, 0x0027, 0x27, 0x0028, 0x28, 0x0029, 0x29, 0x002A, 0x2A, 0x002B, 0x2B,
		0x002C, 0x2C, 0x002D, 0x2D, 0x002E, 0x2E, 0x002F, 0x2F, 0x0030, 0x30, 0x0031, 0x31, 0x0032, 0x32, 0x0033, 0x33,
		0x0034, 0x34, 0x0035, 0x35, 0x0036, 0x36, 0x0037, 0x37, 0x0038, 0x38, 0x0039, 0x39, 0x003A, 0x3A, 0x003B, 0x3B,
		0x003C, 0x3C, 0x003D, 0x3D, 0x003E, 0x3E, 0x003F, 0x3F,
		0x0040, 0xA1, 0x0041, 0x41, 0x0042, 0x42, 0x0043, 0x43, 0x0044, 0x44, 0x0045, 0x45, 0x0046, 0x46, 0x0047, 0x47,
		0x0048, 0x48, 0x0049, 0x49, 0x004A, 0x4A, 0x004B, 0x4B, 0x004C, 0x4C, 0x004D, 0x4D, 0x004E, 0x4E, 0x004F, 0x4F,
		0x0050, 0x50, 0x0051, 0x51, 0x0052, 0x52, 0x0053, 0x53, 0x0054, 0x54, 0x0055, 0x55, 0x0056, 0x56, 0x0057, 0x57,
		0x0058, 0x58, 0x0059, 0x59, 0x005A, 0x5A, 0x005B, 0xC4, 0x005C, 0xD6, 0x005D, 0xD1, 0x005E, 0xDC, 0x005F, 0xA7,
		0x0060, 0xBF, 0x0061, 0x61, 0x0062, 0x62, 0x0063, 0x63, 0x0064, 0x64, 0x0065, 0x65, 0x0066, 0x66, 0x0067, 0x67,
		0x0068, 0x68, 0x0069, 0x69, 0x006A, 0x6A, 0x006B, 0x6B, 0x006C, 0x6C, 0x006D, 0x6D, 0x006E, 0x6E, 0x006F, 0x6F,
		0x0070, 0x70, 0x0071, 0x71, 0x0072, 0x72, 0x0073, 0x73, 0x0074, 0x74, 0x0075, 0x75, 0x0076, 0x76, 0x0077, 0x77,
		0x0078, 0x78, 0x0079, 0x79, 0x007A, 0x7A, 0x007B, 0xE4, 0x007C, 0xF6, 0x007D, 0xF1, 0x007E, 0xFC, 0x007F, 0xE0
	};

	/**
	 * Resets every table to unassigned or identity values. It must run before addMappingTable,
	 * which only fills slots that still hold the unassigned value.
	 */
	protected final static void initMappingTables()
	{
		int i;
		gsmToUni = new char[256];
		gsmEscToUni = new char[256];
		for (i = 0; i < 256; i++)
		{
			gsmToUni[i] = GSM2UNI_UNASSIGNED;
			gsmEscToUni[i] = GSM2UNI_UNASSIGNED;
		}
		uniToGsmInvalid = new short[256];
		for (i = 0; i < 256; i++)
			uniToGsmInvalid[i] = UNI2GSM_UNASSIGNED;
		uniToGsm = new short[256][];
		for (i = 0; i < 256; i++)
			uniToGsm[i] = uniToGsmInvalid;

		defaultCodeToByteRemapTable = new byte[256];
		defaultByteToCodeRemapTable = new byte[256];
		for (i = 0; i < 256; i++)
		{
			defaultCodeToByteRemapTable[i] = (byte)(i & 0xFF);
			defaultByteToCodeRemapTable[i] = (byte)(i & 0xFF);
		}
	}

	/**
	 * Copies the shared invalid page before the first write so that other pages stay unassigned.
	 * The first mapping for a char wins, and later ones are only reported.
	 */
	protected final static void updateUniToGsm(int ch, short code)
	{
		short[] page = uniToGsm[ch >>> 8];
		if (page == uniToGsmInvalid)
		{
			page = new short[256];
			System.arraycopy(uniToGsmInvalid, 0, page, 0, page.length);
			uniToGsm[ch >>> 8] = page;
		}

		if (page[ch & 0xFF] == UNI2GSM_UNASSIGNED)
		{
			page[ch & 0xFF] = code;
		}
		else if (DIAGNOSE_MAPPINGS)
		{
			short oldCode = page[ch & 0xFF];
			System.out.println("Ignoring Unicode->GSM mapping " +
				Integer.toHexString(ch) + " -> " +
				((code & U2GCODE_ESCAPE) != 0?"ESC ":"") +
				Integer.toHexString(code & 0xFF) +
				"; already used for " +
				Integer.toHexString(ch) + " -> " +
				((oldCode & U2GCODE_ESCAPE) != 0?"ESC ":"") +
				Integer.toHexString(oldCode & 0xFF));
		}
	}

	/**
	 * The mask keeps the index within 0..255; the first mapping for a code wins.
	 */
	protected final static void updateGsmToUni(int gsmChar, int uniChar)
	{
		gsmChar &= 0xFF;
		if (gsmToUni[gsmChar] == GSM2UNI_UNASSIGNED)
		{
			gsmToUni[gsmChar] = (char)uniChar;
		}
		else if (DIAGNOSE_MAPPINGS)
		{
			System.out.println("Ignoring GSM->Unicode mapping " +
				Integer.toHexString(gsmChar) + " -> " +
				Integer.toHexString(uniChar) + "; already used for " +
				Integer.toHexString(gsmChar) + " -> " +
				Integer.toHexString(gsmToUni[gsmChar]));
		}
	}

	/**
	 * Loads <GSM code, Unicode char> pairs in two passes, so every plain code is in place before
	 * any escaped one is handled, whatever their order in the table.
	 */
	protected final static void addMappingTable(int[] table)
	{
		if ((table.length & 1) != 0)
			throw new RuntimeException("Pair mapping table has odd length");

		int i;
		for (i = 0; i < table.length; i += 2)
		{
			int gsmChar = table[i];
			int uniChar = table[i + 1];
			if (gsmChar < 0 || uniChar < 0)
			{
				if (DIAGNOSE_MAPPINGS)
					System.out.println("Ignoring -ve chars in table at pos " + i);
				continue;
			}

			// The high byte selects the kind of entry: 0x00 is a plain code, 0x1B an escaped code
			// left for the second pass, and anything else is reported and dropped.
			switch (gsmChar >>> 8)
			{
			default:
				if (DIAGNOSE_MAPPINGS)
					System.out.println("Unknown GSM table entry " + gsmChar);
				break;

			case 0x00: /* GSM chars */
				updateGsmToUni(gsmChar, uniChar);
				updateUniToGsm(uniChar, (short)gsmChar);
				break;

			case 0x1B: /* GSM-escaped */
				break;
			}
		}

		/* Now fill in the escaped forms. Unicode chars already mapped to an unescaped
		 * GSM code keep that mapping for output.
		 */
		System.arraycopy(gsmToUni, 0, gsmEscToUni, 0, gsmEscToUni.length);

		// Because the escape table starts as a copy of the plain one, an ESC followed by a code
		// with no escaped form decodes as that code's plain character.
		for (i = 0; i < table.length; i += 2)
		{
			int gsmChar = table[i];
			if (gsmChar >>> 8 != 0x1B)
				continue; /* Only work on escaped values */
			gsmChar &= 0xFF;

			int uniChar = table[i + 1];

			// For example, the pair 0x1B65, 0x20AC sets gsmEscToUni[0x65] to 0x20AC and, unless
			// 0x20AC already has a code, sets uniToGsm[0x20][0xAC] to 0x8065.
			gsmEscToUni[gsmChar] = (char)uniChar;
			updateUniToGsm(uniChar, (short)(U2GCODE_ESCAPE | gsmChar));
		}
	}

	/*
	 * These tables are crafted assuming that they are read-only, e.g. instantiated once at class
	 * load time.
	 */
	static
	{
		// initMappingTables must allocate the tables before the pair table is added.
		initMappingTables();
		addMappingTable(gsmToUnicodeTranslationTable);
	}

	/*
	 * Per-instance remapping between GSM codes and the bytes read or written;
	 * the defaults are identity tables.
	 */
	protected byte[] codeToByteRemapTable;
	/**
	 * Both remap tables are indexed by a full byte, so any table passed in needs at least 256
	 * entries.
	 */
	protected byte[] byteToCodeRemapTable;

	/**
	 * One cached buffer per instance, lent to one caller at a time.
	 */
	private char[] sharedCharBuf;

	/**
	 * Hands out the cached buffer only if it holds at least count chars, clearing the field so no
	 * second caller gets it; otherwise it allocates a new array. The buffer returned may be longer
	 * than count.
	 */
	protected final char[] allocSharedCharBuf(int count)
	{
		char[] buf;
		synchronized (this)
		{
			buf = sharedCharBuf;
			if (buf != null)
			{
				if (buf.length >= count)
					sharedCharBuf = null;
				else
					buf = null;
			}
		}

		if (buf != null)
			return buf;

		return new char[count];
	}

	/**
	 * Keeps whichever is larger, the cached buffer or the returned one.
	 */
	protected final void freeSharedCharBuf(char[] buf)
	{
		synchronized (this)
		{
			if (sharedCharBuf == null)
				sharedCharBuf = buf;
			else if (sharedCharBuf.length < buf.length)
				sharedCharBuf = buf;
		}
	}

	/**
	 * Null selects the shared identity table; tables that are not null are stored as given, not
	 * copied.
	 */
	protected GsmCharset(byte[] codeToByte, byte[] byteToCode)
	{
		codeToByteRemapTable = (codeToByte == null? defaultCodeToByteRemapTable: codeToByte);
		byteToCodeRemapTable = (byteToCode == null? defaultByteToCodeRemapTable: byteToCode);
	}

	public GsmCharset() { this(null, null); }

	/**
	 * An escape pair yields a single char, so the output never exceeds len and outBuf is sized to
	 * len. For example, bytes 0x1B, 0x65 with identity remaps decode to 0x20AC.
	 */
	public final String toString(byte[] buf, int off, int len, boolean allowDataLoss)
		throws java.io.UnsupportedEncodingException
	{
		char[] outBuf = new char[len];
		int outLen = 0;
		while (len > 0)
		{
			int i = buf[off++] & 0xFF;
			i = byteToCodeRemapTable[i] & 0xFF;
			// The escape test is made on the remapped code, not on the raw byte.
			if (i != ESC_CHAR)
			{
				outBuf[outLen++] = gsmToUni[i];
			}
			else if (len > 1)
			{
				len--;
				i = buf[off++] & 0xFF;
				i = byteToCodeRemapTable[i] & 0xFF;
				outBuf[outLen++] = gsmEscToUni[i];
			}
			else
			{
				// A trailing ESC with no byte after it decodes as the unassigned marker.
				outBuf[outLen++] = GSM2UNI_UNASSIGNED;
			}
			len--;
		}

		String result = new String(outBuf, 0, outLen);
		// Unmapped codes and a trailing ESC all decode to 0x1A, so strict mode looks for that char
		// once, after decoding.
		if (!allowDataLoss && result.indexOf(GSM2UNI_UNASSIGNED) >= 0)
			throw new java.io.UnsupportedEncodingException();

		return result;
	}

	public final String toString(byte[] buf, int off, int len)
	{
		try
		{
			// Passing true means the checked exception is never thrown; the catch exists only
			// because the exception is checked.
			return toString(buf, off, len, true);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			throw new RuntimeException("Unexpected data loss exception");
		}
	}

	public final String toString(byte[] buf, boolean allowDataLoss)
		throws java.io.UnsupportedEncodingException
	{
		return toString(buf, 0, buf.length, allowDataLoss);
	}

	public final String toString(byte[] buf)
	{
		try
		{
			return toString(buf, true);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			throw new RuntimeException("Unexpected data loss exception");
		}
	}

	/**
	 * Encodes in two passes. The first sizes the output at one byte per char plus one for each
	 * escaped code and, in strict mode, fails on the first unmapped char. The second writes the
	 * bytes through codeToByteRemapTable.
	 */
	public final byte[] toBytes(char[] buf, int off, int len, boolean allowDataLoss)
		throws java.io.UnsupportedEncodingException
	{
		int outLen = len;
		short summary = 0;
		int i;
		if (!allowDataLoss)
		{
			for (i = 0; i < len; i++)
			{
				int idx = buf[off + i];
				short code = uniToGsm[idx >>> 8][idx & 0xFF];
				summary |= code;
				// summary ORs together every code seen so far, and the method throws as soon as
				// the flag appears, so the flag can only come from the current char.
				if ((summary & U2GCODE_INVALID) != 0)
				{
					throw new UnsupportedEncodingException(
						"Cannot map Unicode character: <" + idx + ">");
				}
				if ((code & U2GCODE_ESCAPE) != 0)
					outLen++;
			}
		}
		else
		{
			for (i = 0; i < len; i++)
			{
				int idx = buf[off + i];
				short code = uniToGsm[idx >>> 8][idx & 0xFF];
				summary |= code;
				if ((code & U2GCODE_ESCAPE) != 0)
					outLen++;
			}
		}

		// Lossy mode writes an unmapped char as its entry's low byte, 0x60. For example, 'A'
		// (0x41) writes one byte, while 0x20AC writes the remapped ESC and then the remapped 0x65.
		byte[] outBuf = new byte[outLen];
		outLen = 0;
		for (i = 0; i < len; i++)
		{
			int idx = buf[off++];
			short code = uniToGsm[idx >>> 8][idx & 0xFF];
			int mapped = (int)codeToByteRemapTable[code & 0xFF];
			if ((code & U2GCODE_ESCAPE) == 0)
				outBuf[outLen++] = (byte)mapped;
			else
			{
				outBuf[outLen++] = codeToByteRemapTable[ESC_CHAR];
				outBuf[outLen++] = (byte)mapped;
			}
		}

		return outBuf;
	}

	public final byte[] toBytes(char[] buf, int off, int len)
	{
		try
		{
			return toBytes(buf, off, len, true);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			throw new RuntimeException("Unexpected data loss exception");
		}
	}

	public final byte[] toBytes(String text, boolean allowDataLoss)
		throws java.io.UnsupportedEncodingException
	{
		int textLen = text.length();
		if (textLen == 0)
			return new byte[0];

		// The buffer may be longer than the text; only textLen chars are encoded.
		char[] charBuf = allocSharedCharBuf(textLen);
		text.getChars(0, textLen, charBuf, 0);
		byte[] buf;
		try
		{
			buf = toBytes(charBuf, 0, textLen, allowDataLoss);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			// The buffer goes back to the cache on both the success path and the rejection path.
			freeSharedCharBuf(charBuf);
			throw uee;
		}

		freeSharedCharBuf(charBuf);
		return buf;
	}

	public final byte[] toBytes(String text)
	{
		try
		{
			return toBytes(text, true);
		}
		catch (java.io.UnsupportedEncodingException uee)
		{
			throw new RuntimeException("Unexpected data loss exception");
		}
	}
}
