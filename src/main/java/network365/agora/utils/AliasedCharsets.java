package network365.agora.utils;

import java.util.HashMap;

/**
 * Used to provide extra character encodings and aliases.
 */
public class AliasedCharsets {
    /**
     * Mapping between the lower-case charset aliases and the Java charset names.
     */
    protected static final HashMap aliasToCharset = new HashMap();

    static {
        // Setup the aliases for 7-bit ascii encoding
        aliasToCharset.put("us-ascii", "ASCII");
        // Every key must be lower-case, because lookup lower-cases the alias before searching. A
        // key with any capital letter could never be matched.
        aliasToCharset.put("ascii", "ASCII");
        aliasToCharset.put("646", "ASCII");
        aliasToCharset.put("iso_646.irv:1983", "ASCII");
        aliasToCharset.put("ansi_x3.4-1968", "ASCII");
        aliasToCharset.put("iso646-us", "ASCII");
        // "default" resolves to 7-bit ASCII, not to the platform's default encoding.
        aliasToCharset.put("default", "ASCII");
        aliasToCharset.put("ascii7", "ASCII");

        // Setup the aliases for 8-bit ascii latin 1 encoding
        aliasToCharset.put("8859_1", "ISO8859_1");
        aliasToCharset.put("iso_8859-1:1987", "ISO8859_1");
        aliasToCharset.put("iso-ir-100", "ISO8859_1");
        aliasToCharset.put("iso_8859-1", "ISO8859_1");
        aliasToCharset.put("iso-8859-1", "ISO8859_1");
        aliasToCharset.put("iso8859-1", "ISO8859_1");
        aliasToCharset.put("latin1", "ISO8859_1");
        aliasToCharset.put("l1", "ISO8859_1");
        aliasToCharset.put("ibm819", "ISO8859_1");
        aliasToCharset.put("ibm-819", "ISO8859_1");
        aliasToCharset.put("cp819", "ISO8859_1");
        aliasToCharset.put("819", "ISO8859_1");
        aliasToCharset.put("csisolatin1", "ISO8859_1");
        aliasToCharset.put("extendedascii", "ISO8859_1");

        // Setup the aliases for 8-bit Cyrillic encoding
        aliasToCharset.put("8859_5", "ISO8859_5");
        aliasToCharset.put("iso_8859-5:1988", "ISO8859_5");
        aliasToCharset.put("iso-ir-144", "ISO8859_5");
        aliasToCharset.put("iso_8859-5", "ISO8859_5");
        aliasToCharset.put("iso-8859-5", "ISO8859_5");
        aliasToCharset.put("iso8859-5", "ISO8859_5");
        aliasToCharset.put("cyrillic", "ISO8859_5");
        aliasToCharset.put("csisolatincyrillic", "ISO8859_5");
        aliasToCharset.put("ibm915", "ISO8859_5");
        aliasToCharset.put("ibm-915", "ISO8859_5");
        aliasToCharset.put("cp915", "ISO8859_5");
        aliasToCharset.put("915", "ISO8859_5");

        // Setup the aliases for 8-bit Hebrew encoding
        aliasToCharset.put("8859_8", "ISO8859_8");
        aliasToCharset.put("iso_8859-8:1988", "ISO8859_8");
        aliasToCharset.put("iso-ir-138", "ISO8859_8");
        aliasToCharset.put("iso_8859-8", "ISO8859_8");
        aliasToCharset.put("iso-8859-8", "ISO8859_8");
        aliasToCharset.put("iso8859-8", "ISO8859_8");
        aliasToCharset.put("hebrew", "ISO8859_8");
        aliasToCharset.put("csisolatinhebrew", "ISO8859_8");
        aliasToCharset.put("ibm916", "ISO8859_8");
        aliasToCharset.put("ibm-916", "ISO8859_8");
        aliasToCharset.put("cp916", "ISO8859_8");
        aliasToCharset.put("916", "ISO8859_8");

        // Setup the aliases for 16-bit unmarked Unicode (ISO 10646 UCS-2)
        aliasToCharset.put("unicode-1-1", "UnicodeBigUnmarked");
        aliasToCharset.put("iso-10646-ucs-2", "UnicodeBigUnmarked");
        // UnicodeBigUnmarked is big-endian UTF-16 that writes no byte-order mark, so "utf-16be"
        // output starts directly with the first character.
        aliasToCharset.put("utf-16be", "UnicodeBigUnmarked");
        aliasToCharset.put("x-utf-16be", "UnicodeBigUnmarked");

        // Setup the aliases for Extended Unix encoding for Japanese
        aliasToCharset.put("eucjis", "EUC_JP");
        aliasToCharset.put("euc-jp", "EUC_JP");
        aliasToCharset.put("eucjp", "EUC_JP");
        aliasToCharset.put("extended_unix_code_packed_format_for_japanese", "EUC_JP");
        aliasToCharset.put("cseucpkdfmtjapanese", "EUC_JP");
        aliasToCharset.put("x-euc-jp", "EUC_JP");
        aliasToCharset.put("x-eucjp", "EUC_JP");

        // Setup the aliases for Japan JIS encoding
        aliasToCharset.put("jis", "ISO2022JP");
        aliasToCharset.put("iso-2022-jp", "ISO2022JP");
        aliasToCharset.put("csiso2022jp", "ISO2022JP");
        aliasToCharset.put("jis_encoding", "ISO2022JP");
        aliasToCharset.put("csjisencoding", "ISO2022JP");

        // Setup the aliases for Korean Standard Code: KS C 5601-1987
        aliasToCharset.put("ksc5601", "EUC_KR");
        aliasToCharset.put("euc-kr", "EUC_KR");
        aliasToCharset.put("euckr", "EUC_KR");
        aliasToCharset.put("ks_c_5601-1987", "EUC_KR");
        aliasToCharset.put("ksc5601-1987", "EUC_KR");
        aliasToCharset.put("ksc5601_1987", "EUC_KR");
        aliasToCharset.put("ksc_5601", "EUC_KR");
        aliasToCharset.put("5601", "EUC_KR");

        // Setup the aliases for windows 31j encoding (shift_jis)
        aliasToCharset.put("shift_jis", "MS932");
        aliasToCharset.put("ms_kanji", "MS932");
        aliasToCharset.put("csshiftjis", "MS932");
        aliasToCharset.put("windows-31j", "MS932");
        aliasToCharset.put("cswindows31j", "MS932");
        aliasToCharset.put("x-sjis", "MS932");
    }

    /**
     * Lookup the Java charset suitable for passing to String.getBytes() or
     * new String() for the alias given.
     *
     * @param alias The alias of the charset.
     *
     * @return The Java charset, or the alias itself if it isn't known.
     */
    public static final String lookup(String alias) {
        // Matching is case-insensitive, so "ISO-8859-1" and "iso-8859-1" give the same result. A
        // null alias throws NullPointerException here.
        String key = alias.toLowerCase();
        // No value in the map is null, so get after a successful containsKey always yields a
        // charset name.
        if (aliasToCharset.containsKey(key)) {
            return (String) aliasToCharset.get(key);
        } else {
            // An unknown alias is returned in its original case, not lower-cased. It reaches
            // String.getBytes or new String unchanged and may fail there with
            // UnsupportedEncodingException.
            return alias;
        }
    }
}
