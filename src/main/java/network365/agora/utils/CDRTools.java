package network365.agora.utils;

/**
 * Utility class for telecoms CDR encoding and decoding of data.
 */
public class CDRTools  {
    /**
     * Converts a numeric string into the TBCD string format for storage in
     * CDRs.
     *
     * @param cdrs The string to be represented in the CDR String format.
     *
     * @return The CDR String.
     */
    public static String stringToTBCDString(String cdrs)  {

        // Breaks the string into digits
        char[] digits = cdrs.toCharArray();

        // If the number of digits is odd, round it up to an even count
        // so that digit pairs can be swapped.
        int numdigits = digits.length;
        // For example, "12345" has 5 digits, so 6 output positions are used and the last one holds
        // the filler F.
        if (numdigits % 2 != 0) {
            numdigits++;
        }

        char[] cdrdigits = new char[numdigits];

        for (int i = 0; i < numdigits; i++) {
            char cdrdigit;

            // If we have a missing digit, use the TBCD "F" as filler
            if (i > digits.length - 1) {
                cdrdigit = 'F';
            } else {
                // Only lower-case a, b and c are mapped. Upper-case letters and any other
                // character fall to the default and become F, which cannot be told apart from the
                // filler.
                switch (digits[i]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    cdrdigit = digits[i];
                    break;
                case 'a':
                    cdrdigit = 'C';
                    break;
                case 'b':
                    cdrdigit = 'D';
                    break;
                case 'c':
                    cdrdigit = 'E';
                    break;
                case '*':
                    cdrdigit = 'A';
                    break;
                case '#':
                    cdrdigit = 'B';
                    break;
                default:
                    cdrdigit = 'F';
                }
            }

            // If we have an odd index, store the encoded value one position
            // below.
            // Otherwise, store it one position above because low and high
            // order digits
            // must be swapped.
            if (i % 2 == 1) {
                // Each digit pair is swapped, so "12345" becomes "2143F5".
                cdrdigits[i - 1] = cdrdigit;
            } else {
                cdrdigits[i + 1] = cdrdigit;
            }

        }

        return new String(cdrdigits);
    }

    /**
     * Converts a TBCD string to a plain number string.  If the last nibble
     * is the hex number "F" then it is regarded as filler to deal with odd
     * length numbers and will be removed.
     *
     * @param tbcd The CDR string to be decoded
     *
     * @return The plain number string coded in the CDR string.
     */
    public static String tbcdStringToString(String tbcd)  {
        // Breaks the String CDR string into digits
        char[] digits = tbcd.toCharArray();

        // Creates an array of digits to be decoded and check its length
        int mightBeOdd = digits.length;
        // Odd-length input is padded with '0', not treated as filler, so "215" decodes to "1205".
        if (mightBeOdd % 2 != 0) {
            mightBeOdd++;
        }
        // Empty input gives a zero-length array, which the trailing-filler check below skips,
        // so an empty string is returned.
        char[] CDRdigits = new char[mightBeOdd];

        for (int i = 0; i < CDRdigits.length; i++) {
            char digit = '0';
            if (i > digits.length - 1) {
                digit = '0';
            } else {
                // For upper-case A to E this reverses stringToTBCDString. Lower-case a to e decode
                // to '0'.
                switch (digits[i]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    digit = digits[i];
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                    digit = '0';
                    break;
                case 'A':
                    digit = '*';
                    break;
                case 'B':
                    digit = '#';
                    break;
                case 'C':
                    digit = 'a';
                    break;
                case 'D':
                    digit = 'b';
                    break;
                case 'E':
                    digit = 'c';
                    break;
                case 'F':
                    // Character 0 marks filler. Only a filler in the final position is removed
                    // below; anywhere else the character 0 stays in the result.
                    digit = (char) 0;
                    break;

                    // If we have something else, we are being nice:
                    // just ignore it...
                default:
                    digit = '0';
                }
            }
            if (i % 2 == 1) {
                CDRdigits[i - 1] = digit;
            } else {
                // Swapping pairs back, "2143F5" yields "12345" plus a trailing filler, which is
                // then dropped.
                CDRdigits[i + 1] = digit;
            }

        }

        // If the last nibble is the hex number "F" then it is filler
        // to deal with odd length numbers: in that case the string
        // is made one character shorter by removing the last character

        if (CDRdigits.length > 0 && CDRdigits[CDRdigits.length - 1] == (char) 0) {
            char[] temp = new char[CDRdigits.length - 1];
            System.arraycopy(CDRdigits, 0, temp, 0, temp.length);
            return new String(temp);
        } else {
            return new String(CDRdigits);
        }

    }

    /**
     * Converts a numeric string into the TBCD byte array format for storage
     * in CDRs.
     *
     * @param cdrs The string to be represented in the CDR byte array format.
     *
     * @return The CDR byte array.
     */
    public static byte[] stringToTBCDByteArray(String cdrs) {
        int nchars = cdrs.length();

        byte[] result;
        // For example, "12345" gives 3 bytes, with the last preset to 0xF0.
        if (nchars % 2 == 1) {
            result = new byte[nchars / 2 + 1];

            // If the number of digits is odd,
            // fills the last nibble with the hex number "F",
            // used as filler to denote the end of the string
            // when its length is odd
            result[result.length - 1] = (byte) 0xf0;
        } else {
            result = new byte[nchars / 2];
        }

        for (int i = 0; i < nchars; i++) {
            // Each digit is ORed into a zeroed byte: an even index fills the low nibble and an odd
            // index the high nibble. The preset F in the last high nibble stays intact, so "12345"
            // gives 0x21, 0x43, 0xF5. Only decimal digits are expected here.
            result[i / 2] |= (byte) (Character.digit(cdrs.charAt(i), 10) << ((i % 2) * 4));
        }

        return result;
    }
}
