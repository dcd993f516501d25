package network365.agora.utils;

/**
 * Converts printable ASCII characters to their FULLWIDTH Unicode forms.
 */
public class NarrowToWideConverter {
    /** Base of the FULLWIDTH block (0xFF00).
     */
    public static final int TOP_BYTE = 0xFF00;

    /** Difference between an ASCII character and its offset within the FULLWIDTH block
     * ('!' (0x21) maps to 0xFF01).
     */
    public static final int SHIFT_VALUE = 0x0020;

    /** FULLWIDTH characters lie within the range 0xFF01..0xFF5E, however
     * the SPACE is not at 0xFF00 but at 0x3000 (IDEOGRAPHIC SPACE).
     */
    public static String convertAscii2Wide(final String src) {
        // A null src throws NullPointerException here; an empty string gives an empty result.
        StringBuffer sb = new StringBuffer(src.length());
        StringBuffer source = new StringBuffer(src);
        for ( int i=0; i < src.length(); i++ ) {
            char c = source.charAt(i);
            if ( 0x21 <= c && c <= 0x7e ) {
                // The character moves into the FULLWIDTH block, e.g. 'A' (0x41) becomes 0x41 +
                // 0xFF00 - 0x20 = 0xFF21.
                c = (char) ((c + TOP_BYTE) - SHIFT_VALUE);
            }
            else
              if ( c == 0x20 ) c = 0x3000; // space
            // Characters outside 0x20..0x7E, including control characters and non-ASCII text, are
            // copied unchanged.
            sb.append(c);
        }
        return sb.toString();
    }
}
