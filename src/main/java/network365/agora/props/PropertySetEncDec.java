/*
 * Serializes a PropertySet into a byte array and rebuilds one from such an array, with each
 * property written as a 4-byte tag, a 1- or 4-byte length and then its value. Encoding fills a
 * growable buffer from its last byte backward, so each value is written before its length and tag,
 * yet the bytes read forward as tag, length, value; nested sets and arrays recurse into the same
 * buffer. encode then writes the outer length, version and signature and copies out only the used
 * tail. Decoding reads forward with a shared cursor: checkHeader first, then the outer length,
 * then decPropertySetValue, and every decoder advances decodePos by exactly the bytes it consumes.
 * Both directions keep their state in instance fields, so one instance must not run two calls at
 * once.
 */
package network365.agora.props;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.Tag;

/**
 * Class that encodes and decodes a PropertySet to/from a byte array. Encoded properties are prefixed with a tag
 * and a length.
 *
 * Note that the encoding for a property set ends right justified in a buffer. This allows an individual property
 * to be discarded simply by advancing the decode position by the necessary amount.
 *
 */
public final class PropertySetEncDec {

    /**
     * Step by which the encode buffer grows; the first allocation is exactly this size, and each
     * later growth adds this many free bytes at the front.
     */
    private static final int BUFFER_INCREMENT = 128;

    /**
     * Bytes taken by the signature int and the version int; the outer property-set length that
     * follows is not counted.
     */
    private static final int HEADER_LENGTH = 8;

    /**
     * Written after the signature by encode; decode accepts only an exactly equal version.
     */
    private static final int VERSION = 0x20000;

    /**
     * Written as the first four bytes of every encoded message and compared by checkHeader.
     */
    private static final int SIGNATURE = 0x4147524D; // "AGRM" in ascii

    /**
     * Makes room at the front of encBuffer while keeping the written bytes right-justified. The
     * old contents are copied to offset BUFFER_INCREMENT, and freeBytes and encodePos both move up
     * by the same amount, so encodePos == freeBytes - 1 still holds. Each call adds only 128
     * bytes, so callers that need more loop on it.
     */
    private void growBuffer() {

        byte[] newbuf;

        if (encBuffer != null) {
            newbuf = new byte[encBuffer.length + BUFFER_INCREMENT];
            // The new space goes at the start because encoded data grows toward index 0; the bytes
            // already written must keep their order and stay at the end.
            System.arraycopy(encBuffer, 0, newbuf, BUFFER_INCREMENT, encBuffer.length);
            freeBytes += BUFFER_INCREMENT;
            encodePos += BUFFER_INCREMENT;
        } else {
            newbuf = new byte[BUFFER_INCREMENT];
            freeBytes = BUFFER_INCREMENT;
            // First allocation: the whole buffer is free and writing starts at its last index.
            encodePos = BUFFER_INCREMENT - 1;
        }
        encBuffer = newbuf;
    }

    /**
     * Writes a length backward and returns how many bytes it used. Values 0..127 take one byte;
     * larger values take four, big-endian in forward order, with the top bit of the first byte set
     * as the marker decLen checks. For example, 300 (0x12C) becomes 0x80 0x00 0x01 0x2C.
     */
    private int encLen(int length) {

        if (length < 0) {
            throw new IllegalArgumentException("Cannot encode negative length");
        } else if (length <= 127) {
            if (freeBytes < 1) {
                growBuffer();
            }
            encBuffer[encodePos--] = (byte) (length & 0xFF);
            --freeBytes;
            return 1;
        } else {
            if (freeBytes < 4) {
                growBuffer();
            }
            encBuffer[encodePos--] = (byte) (length & 0xFF);
            encBuffer[encodePos--] = (byte) (length >>> 8);
            encBuffer[encodePos--] = (byte) (length >>> 16);
            // OR-ing in the high bit marks the 4-byte form; lengths up to 0x7FFFFFFF fit, since
            // negative lengths were rejected above.
            encBuffer[encodePos--] = (byte) ((length | 0x80000000) >>> 24);
            freeBytes -= 4;
            return 4;
        }
    }

    /**
     * Writes a tag as four bytes, low byte at the highest address, so it reads big-endian forward;
     * callers write it after the length so that it ends up in front of it.
     */
    private int encTag(int tag) {

        if (freeBytes < 4) {
            growBuffer();
        }
        encBuffer[encodePos--] = (byte) (tag & 0xFF);
        encBuffer[encodePos--] = (byte) (tag >>> 8);
        encBuffer[encodePos--] = (byte) (tag >>> 16);
        encBuffer[encodePos--] = (byte) (tag >>> 24);
        freeBytes -= 4;
        return 4;
    }

    /**
     * The length is written before the tag because the buffer fills backward, which makes the
     * forward order tag then length. Returns the combined header size, 5 or 8 bytes.
     */
    private int encTagAndLen(int tag, int len) {

        int encLen = encLen(len);
        encLen += encTag(tag);
        return encLen;
    }

    /**
     * Writes true as 1 and false as 0; decBooleanValue treats only 1 as true.
     */
    private int encBooleanValue(boolean val) {

        if (freeBytes < 1) {
            growBuffer();
        }
        encBuffer[encodePos--] = (byte) (val ? 1 : 0);
        --freeBytes;
        return 1;
    }

    /**
     * One byte per element with no count prefix; the element count on decode is simply the
     * property length.
     */
    private int encBooleanArrayValues(boolean[] vals) {

        int encSize = vals.length;

        // Growth adds 128 bytes per pass, so a large array loops until there is room for every
        // element.
        while (freeBytes < encSize) {
            growBuffer();
        }

        // Elements go in last-first so that the first element sits lowest in the buffer and is
        // read first.
        for (int i = vals.length - 1; i >= 0; i--) {
            encBuffer[encodePos--] = (byte) (vals[i] ? 1 : 0);
            --freeBytes;
        }
        return encSize;
    }

    private int encByteValue(byte val) {

        if (freeBytes < 1) {
            growBuffer();
        }
        encBuffer[encodePos--] = val;
        --freeBytes;
        return 1;
    }

    /**
     * Copies the bytes in one block instead of one at a time: the position is moved down first so
     * that the block lands just above the new encodePos.
     */
    private int encByteArrayValues(byte[] vals) {

        int encSize = vals.length;
        while (freeBytes < encSize) {
            growBuffer();
        }
        // After this, encodePos + 1 is the first byte of the copied block, which keeps the
        // encodePos == freeBytes - 1 relation.
        encodePos -= encSize;
        System.arraycopy(vals, 0, encBuffer, encodePos + 1, encSize);
        freeBytes -= encSize;
        return encSize;
    }

    /**
     * Writes the two bytes of a char low byte first, so that forward they read high byte then low
     * byte, as decCharValue expects.
     */
    private int encCharValue(char val) {

        if (freeBytes < 2) {
            growBuffer();
        }

        // Low byte first because the buffer is filled from the end backward.
        encBuffer[encodePos--] = (byte) (val & 0xFF);
        encBuffer[encodePos--] = (byte) (val >>> 8);

        freeBytes -= 2;
        return 2;
    }

    /**
     * Two bytes per char, last element first, so the decoded order matches the array; a length
     * that is not even is rejected on decode.
     */
    private int encCharArrayValues(char[] vals) {

        int encSize = vals.length * 2;
        while (freeBytes < encSize) {
            growBuffer();
        }
        // Walks the array backward; within each element the low byte is written first for the same
        // big-endian forward order.
        for (int i = vals.length - 1; i >= 0; i--) {
            encBuffer[encodePos--] = (byte) (vals[i] & 0xFF);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 8);
        }
        freeBytes -= encSize;
        return encSize;
    }

    /**
     * Same byte layout as a char: big-endian forward, written low byte first.
     */
    private int encShortValue(short val) {

        if (freeBytes < 2) {
            growBuffer();
        }

        encBuffer[encodePos--] = (byte) (val & 0xFF);
        encBuffer[encodePos--] = (byte) (val >>> 8);

        freeBytes -= 2;
        return 2;
    }


    /**
     * Two bytes per short, last element first; decShortArrayValues derives the count as length /
     * 2.
     */
    private int encShortArrayValues(short[] vals) {

        int encSize = vals.length * 2;
        while (freeBytes < encSize) {
            growBuffer();
        }
        for (int i = vals.length - 1; i >= 0; i--) {
            encBuffer[encodePos--] = (byte) (vals[i] & 0xFF);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 8);
        }
        freeBytes -= encSize;
        return encSize;
    }

    /**
     * Four bytes, written low byte first so the forward order is big-endian; decIntValue and
     * decTag both read this layout.
     */
    private int encIntValue(int val) {

        if (freeBytes < 4) {
            growBuffer();
        }

        // An unsigned shift is not needed for correctness here since each byte is truncated by the
        // cast, but it keeps the bits clear of sign extension.
        encBuffer[encodePos--] = (byte) (val & 0xFF);
        encBuffer[encodePos--] = (byte) (val >>> 8);
        encBuffer[encodePos--] = (byte) (val >>> 16);
        encBuffer[encodePos--] = (byte) (val >>> 24);

        freeBytes -= 4;
        return 4;
    }

    /**
     * Four bytes per element with no count; the decoder requires a length divisible by 4.
     */
    private int encIntArrayValues(int[] vals) {

        int encSize = vals.length * 4;
        while (freeBytes < encSize) {
            growBuffer();
        }
        for (int i = vals.length - 1; i >= 0; i--) {
            encBuffer[encodePos--] = (byte) (vals[i] & 0xFF);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 8);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 16);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 24);
        }
        freeBytes -= encSize;
        return encSize;
    }

    /**
     * Eight bytes, big-endian forward, written low byte first. Dates and doubles also use this
     * writer.
     */
    private int encLongValue(long val) {

        if (freeBytes < 8) {
            growBuffer();
        }
        encBuffer[encodePos--] = (byte) (val & 0xFF);
        encBuffer[encodePos--] = (byte) (val >>> 8);
        encBuffer[encodePos--] = (byte) (val >>> 16);
        encBuffer[encodePos--] = (byte) (val >>> 24);
        encBuffer[encodePos--] = (byte) (val >>> 32);
        encBuffer[encodePos--] = (byte) (val >>> 40);
        encBuffer[encodePos--] = (byte) (val >>> 48);
        encBuffer[encodePos--] = (byte) (val >>> 56);
        freeBytes -= 8;
        return 8;
    }

    /**
     * Eight bytes per element with no count prefix; the element count on decode is length / 8.
     */
    private int encLongArrayValues(long[] vals) {

        int encSize = vals.length * 8;
        while (freeBytes < encSize) {
            growBuffer();
        }
        for (int i = vals.length - 1; i >= 0; i--) {
            encBuffer[encodePos--] = (byte) (vals[i] & 0xFF);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 8);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 16);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 24);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 32);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 40);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 48);
            encBuffer[encodePos--] = (byte) (vals[i] >>> 56);
        }
        freeBytes -= encSize;
        return encSize;
    }

    /**
     * Stores the raw IEEE bit pattern as an int, so NaN payloads and the sign of zero survive the
     * round trip.
     */
    private int encFloatValue(float val) {

        return encIntValue(Float.floatToRawIntBits(val));
    }

    /**
     * Unlike the other array writers this one does not reserve space up front; each encIntValue
     * call grows the buffer when needed, and the returned total is 4 per element.
     */
    private int encFloatArrayValues(float[] vals) {

        int totalLen = 0;
        // Last element first so the decoded array has the original order.
        for (int i = vals.length - 1; i >= 0; i--) {

            totalLen += encIntValue(Float.floatToRawIntBits(vals[i]));
        }
        return totalLen;
    }

    private int encDoubleValue(double val) {

        return encLongValue(Double.doubleToRawLongBits(val));
    }

    private int encDoubleArrayValues(double[] vals) {

        int totalLen = 0;
        for (int i = vals.length - 1; i >= 0; i--) {

            totalLen += encLongValue(Double.doubleToRawLongBits(vals[i]));
        }
        return totalLen;
    }

    /**
     * A byte blob uses the same raw layout as a byte array; only the tag type tells them apart.
     */
    private int encBytesValue(byte[] val) {

        return encByteArrayValues(val);

    }

    /**
     * Forward layout: a 4-byte element count, then for each element its own length (1 or 4 bytes)
     * and its bytes. Because writing is backward, elements go last-first, each followed by its
     * length, and the count is written last. For two elements of 3 and 200 bytes the total is 4 +
     * (1+3) + (4+200) = 212.
     */
    private int encBytesArrayValues(byte[][] vals) {
        int totalLen = 0;

        // Each element's length is written right after its bytes so that it ends up in front of
        // them.
        for (int i = vals.length - 1; i >= 0; i--) {
            int len = encByteArrayValues(vals[i]);
            len += encLen(len);
            totalLen += len;
        }

        // The count comes first when reading so that decArrayCount can size the result array
        // before reading any element.
        totalLen += encIntValue(vals.length);

        return totalLen;
    }

    /**
     * The string is stored as its UTF-8 bytes with no terminator; the property length gives the
     * byte count.
     */
    private int encStringValue(String val) {

        try {
            byte[] bytes = val.getBytes("UTF-8");
            return encBytesValue(bytes);

        } catch (UnsupportedEncodingException uee) {
            return -1;
        }
    }

    /**
     * Converts every string to UTF-8 first and reuses the byte-array-of-arrays layout, so each
     * string gets its own length prefix after a shared count.
     */
    private int encStringArrayValues(String[] vals) {
        try {
            byte[][] ucs2 = new byte[vals.length][];

            for (int i = 0; i < vals.length; i++) {
                ucs2[i] = vals[i].getBytes("UTF-8");
            }
            return encBytesArrayValues(ucs2);

        } catch (UnsupportedEncodingException uee) {
            return -1;
        }
    }

    /**
     * A date is stored as its milliseconds since the epoch in eight bytes.
     */
    private int encDateValue(Date val) {

        return encLongValue(val.getTime());
    }

    /**
     * Eight bytes per date and no count prefix, last element first.
     */
    private int encDateArrayValues(Date[] vals) {

        int totalLen = 0;
        for (int i = vals.length - 1; i >= 0; i--) {

            totalLen += encLongValue(vals[i].getTime());
        }
        return totalLen;
    }


    /**
     * Writes every property of the set and returns the bytes written, which the caller uses as the
     * set's length. Tags are visited from last to first so that decoding restores them in
     * getPropertyTags order. getValueType tells a single value from an array and getType picks the
     * element type; an unrecognised type throws, while a property whose getter throws
     * PropertyNotFoundException is left out and adds nothing to the length.
     */
    private int encPropertySetValue(PropertySet val) {

        int totalLen = 0;
        int propIds[] = val.getPropertyTags();

        // Reverse order, because the last property written ends up first in the output.
        for (int i = propIds.length - 1; i >= 0; i--) {

            int tag = propIds[i];
            try {
                // A value type of 0 means a single value; any other value type is treated as an
                // array of the same element type.
                if (Tag.getValueType(tag) == 0) {
                    switch (Tag.getType(tag)) {
                        case 0x00000000: // boolean
                            totalLen += encBoolean(tag, val.getBoolean(tag));
                            break;

                        case 0x01000000: // byte
                            totalLen += encByte(tag, val.getByte(tag));
                            break;

                        case 0x02000000: // char
                            totalLen += encChar(tag, val.getChar(tag));
                            break;

                        case 0x03000000: // short
                            totalLen += encShort(tag, val.getShort(tag));
                            break;

                        case 0x04000000: // int
                            totalLen += encInt(tag, val.getInt(tag));
                            break;

                        case 0x05000000: // long
                            totalLen += encLong(tag, val.getLong(tag));
                            break;

                        case 0x06000000: // float
                            totalLen += encFloat(tag, val.getFloat(tag));
                            break;

                        case 0x07000000: // double
                            totalLen += encDouble(tag, val.getDouble(tag));
                            break;

                        case 0x08000000: // string
                            totalLen += encString(tag, val.getString(tag));
                            break;

                        case 0x09000000: // bytes
                            totalLen += encBytes(tag, val.getBytes(tag));
                            break;

                        case 0x0A000000: // property set
                            totalLen += encPropertySet(tag, val.getPropertySetReadOnly(tag));
                            break;

                        case 0x0B000000: // date
                            totalLen += encDate(tag, val.getDate(tag));
                            break;
                        default:
                            throw new IllegalArgumentException("Illegal type encountered in property tag");
                    }
                } else {
                    switch (Tag.getType(tag)) {
                        case 0x00000000: // boolean
                            totalLen += encBooleanArray(tag, val.getBooleanArray(tag));
                            break;

                        case 0x01000000: // byte
                            totalLen += encByteArray(tag, val.getByteArray(tag));
                            break;

                        case 0x02000000: // char
                            totalLen += encCharArray(tag, val.getCharArray(tag));
                            break;

                        case 0x03000000: // short
                            totalLen += encShortArray(tag, val.getShortArray(tag));
                            break;

                        case 0x04000000: // int
                            totalLen += encIntArray(tag, val.getIntArray(tag));
                            break;

                        case 0x05000000: // long
                            totalLen += encLongArray(tag, val.getLongArray(tag));
                            break;

                        case 0x06000000: // float
                            totalLen += encFloatArray(tag, val.getFloatArray(tag));
                            break;

                        case 0x07000000: // double
                            totalLen += encDoubleArray(tag, val.getDoubleArray(tag));
                            break;

                        case 0x08000000: // string
                            totalLen += encStringArray(tag, val.getStringArray(tag));
                            break;

                        case 0x09000000: // bytes
                            totalLen += encBytesArray(tag, val.getBytesArray(tag));
                            break;

                        case 0x0A000000: // property set
                            totalLen += encPropertySetArray(tag, val.getPropertySetArrayReadOnly(tag));
                            break;

                        case 0x0B000000: // date
                            totalLen += encDateArray(tag, val.getDateArray(tag));
                            break;

                        default:
                            throw new IllegalArgumentException("Illegal type encountered in property tag");

                    }
                }

            } catch (PropertyNotFoundException pnfe) {
                // skip the property
            }
        }
        return totalLen;
    }

    /**
     * Same layout as encBytesArrayValues: a 4-byte count, then each nested set preceded by its own
     * length. The nested set's length is known only after it has been written, which the backward
     * fill makes possible without a second pass.
     */
    private int encPropertySetArrayValues(PropertySet[] vals) {

        int totalLen = 0;

        for (int i = vals.length - 1; i >= 0; i--) {
            int len = encPropertySetValue(vals[i]);
            len += encLen(len);
            totalLen += len;
        }

        // The count is written last so that it reads first.
        totalLen += encIntValue(vals.length);

        return totalLen;
    }

    /**
     * Each enc<type>(tag, value) wrapper writes the value, then its length and tag in front of it,
     * and returns the full size so that an enclosing set can add it to its own length. The other
     * wrappers below follow the same pattern.
     */
    private int encBoolean(int tag, boolean val) {

        int encLen = encBooleanValue(val);
        // The length recorded is the value size alone; the tag and length bytes are counted only
        // in the returned total.
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encBooleanArray(int tag, boolean[] vals) {

        int encLen = encBooleanArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encByte(int tag, byte val) {

        int encLen = encByteValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encByteArray(int tag, byte[] vals) {

        int encLen = encByteArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encChar(int tag, char val) {

        int encLen = encCharValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encCharArray(int tag, char[] vals) {

        int encLen = encCharArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encShort(int tag, short val) {

        int encLen = encShortValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encShortArray(int tag, short[] vals) {

        int encLen = encShortArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encInt(int tag, int val) {

        int encLen = encIntValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encIntArray(int tag, int[] vals) {

        int encLen = encIntArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encLong(int tag, long val) {

        int encLen = encLongValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encLongArray(int tag, long[] vals) {

        int encLen = encLongArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encFloat(int tag, float val) {

        int encLen = encFloatValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encFloatArray(int tag, float[] vals) {

        int encLen = encFloatArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encDouble(int tag, double val) {

        int encLen = encDoubleValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encDoubleArray(int tag, double[] vals) {

        int encLen = encDoubleArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encBytes(int tag, byte[] val) {

        int encLen = encBytesValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encBytesArray(int tag, byte[][] vals) {

        int encLen = encBytesArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encString(int tag, String val) {

        int encLen = encStringValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encStringArray(int tag, String[] vals) {

        int encLen = encStringArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encDate(int tag, Date val) {

        int encLen = encDateValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encDateArray(int tag, Date[] vals) {

        int encLen = encDateArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encPropertySet(int tag, PropertySet val) {

        int encLen = encPropertySetValue(val);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    private int encPropertySetArray(int tag, PropertySet[] vals) {

        int encLen = encPropertySetArrayValues(vals);
        encLen += encTagAndLen(tag, encLen);
        return encLen;
    }

    /**
     * Reads a 4-byte big-endian tag. It requires more than four bytes to remain, since a tag is
     * always followed by at least one length byte.
     */
    private int decTag() {

        // For a 10-byte buffer with decodePos at 6 only four bytes remain, so the check fails and
        // an exception is thrown.
        if ((decBuffer.length - decodePos) > 4) {
            int i;
            i = decBuffer[decodePos++] << 24;
            i |= (decBuffer[decodePos++] << 16) & 0x00FF0000;
            i |= (decBuffer[decodePos++] << 8) & 0x0000FF00;
            i |= decBuffer[decodePos++] & 0xFF;
            return i;
        } else {
            throw new IllegalArgumentException("Unexpected EOF encountered decoding property tag");

        }
    }

    /**
     * Reads a 1- or 4-byte length written by encLen and checks that this many bytes are still left
     * in the whole buffer. Callers still compare against their own end position, because this
     * check only covers the buffer end.
     */
    private int decLen() {

        if (decBuffer.length > decodePos) {
            int i;
            // The byte is signed here; a first byte with the top bit set marks the 4-byte form.
            i = decBuffer[decodePos++];
            if ((i & 0x80) != 0) {
                if ((decBuffer.length - decodePos) > 3) {
                    // Shifting the signed first byte and masking with 0x7F000000 drops both sign
                    // extension and the marker bit: 0x80 0x00 0x01 0x2C gives 300.
                    i = (i << 24) & 0x7F000000;
                    i |= (decBuffer[decodePos++] << 16) & 0x00FF0000;
                    i |= (decBuffer[decodePos++] << 8) & 0x0000FF00;
                    i |= decBuffer[decodePos++] & 0xFF;
                } else {
                    throw new IllegalArgumentException("Unexpected EOF encountered decoding property length");
                }
            }
            // A length that runs past the end of the buffer is rejected before any value is read.
            if (i <= (decBuffer.length - decodePos)) {
                return i;
            } else {
                throw new IllegalArgumentException("Decoded length exceeds message size");
            }
        } else {
            throw new IllegalArgumentException("Unexpected EOF encountered decoding property length");
        }
    }

    /**
     * Single values must have exactly their fixed size; this keeps decodePos aligned with the
     * property boundary computed by decPropertySetValue.
     */
    private boolean decBooleanValue(int len) {

        if (len == 1) {
            // Only a byte equal to 1 reads as true; any other value reads as false.
            return (decBuffer[decodePos++] == 1);
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Length equals the element count. A length of 0 gives an empty array, not null.
     */
    private boolean[] decBooleanArrayValues(int len) {

        boolean[] vals = new boolean[len];
        if (len > 0) {
            for (int i = 0; i < vals.length; i++) {
                vals[i] = (decBuffer[decodePos++] == 1);
            }
        }
        return vals;
    }

    /**
     * Exactly one byte is accepted for a single byte value.
     */
    private byte decByteValue(int len) {

        if (len == 1) {
            return decBuffer[decodePos++];
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Reads len raw bytes; bounds were already checked by decLen and by the caller against the
     * enclosing end position.
     */
    private byte[] decByteArrayValues(int len) {

        byte[] bytes = new byte[len];
        if (len > 0) {
            System.arraycopy(decBuffer, decodePos, bytes, 0, len);
            decodePos += len;
        }
        return bytes;
    }

    /**
     * Rebuilds a char from a high byte then a low byte; any length other than 2 throws.
     */
    private char decCharValue(int len) {

        if (len == 2) {
            char ch;
            // Shifting the signed byte left by 8 and casting to char keeps only its 8 bits as the
            // high byte.
            ch = (char) (decBuffer[decodePos++] << 8);
            ch |= (char) decBuffer[decodePos++] & 0xFF;
            return ch;
        }

        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * An odd length cannot hold whole chars and is rejected; otherwise length / 2 chars are read.
     */
    private char[] decCharArrayValues(int len) {

        if (len % 2 == 0) {
            int cnt = len / 2;
            char[] vals = new char[cnt];
            for (int i = 0; i < cnt; i++) {
                vals[i] = (char) (decBuffer[decodePos++] << 8);
                vals[i] |= (char) decBuffer[decodePos++] & 0xFF;
            }
            return vals;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Same layout as a char; the result keeps the sign of the high byte.
     */
    private short decShortValue(int len) {

        if (len == 2) {
            short sh;
            sh = (short) (decBuffer[decodePos++] << 8);
            sh |= (short) decBuffer[decodePos++] & 0xFF;
            return sh;
        }

        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    private short[] decShortArrayValues(int len) {

        if (len % 2 == 0) {
            int cnt = len / 2;
            short[] vals = new short[cnt];
            for (int i = 0; i < cnt; i++) {
                vals[i] = (short) (decBuffer[decodePos++] << 8);
                vals[i] |= (short) decBuffer[decodePos++] & 0xFF;
            }
            return vals;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Reads a big-endian int; every byte but the first is masked so that its sign does not spread
     * into higher bits.
     */
    private int decIntValue(int len) {

        if (len == 4) {
            int i;
            i = decBuffer[decodePos++] << 24;
            i |= (decBuffer[decodePos++] & 0xFF) << 16;
            i |= (decBuffer[decodePos++] & 0xFF) << 8;
            i |= decBuffer[decodePos++] & 0xFF;
            return i;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * The length must be a multiple of 4; for example 12 bytes yield three ints.
     */
    private int[] decIntArrayValues(int len) {

        if (len % 4 == 0) {
            int cnt = len / 4;
            int[] vals = new int[cnt];
            for (int i = 0; i < cnt; i++) {
                vals[i] = decBuffer[decodePos++] << 24;
                vals[i] |= (decBuffer[decodePos++] & 0xFF) << 16;
                vals[i] |= (decBuffer[decodePos++] & 0xFF) << 8;
                vals[i] |= decBuffer[decodePos++] & 0xFF;
            }
            return vals;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Reads a big-endian long and needs exactly 8 bytes.
     */
    private long decLongValue(int len) {

        if (len == 8) {
            long l;
            // Widening to long before the shift puts the first byte in the top 8 bits; its sign
            // extension is shifted out.
            l = (long) decBuffer[decodePos++] << 56;
            l |= (decBuffer[decodePos++] & 0xFFL) << 48;
            l |= (decBuffer[decodePos++] & 0xFFL) << 40;
            l |= (decBuffer[decodePos++] & 0xFFL) << 32;
            l |= (decBuffer[decodePos++] & 0xFFL) << 24;
            l |= (decBuffer[decodePos++] & 0xFFL) << 16;
            l |= (decBuffer[decodePos++] & 0xFFL) << 8;
            l |= decBuffer[decodePos++] & 0xFFL;
            return l;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * The length must be a multiple of 8. Masking the first byte gives the same result as
     * decLongValue, since bits above 63 are shifted out.
     */
    private long[] decLongArrayValues(int len) {
        if (len % 8 == 0) {
            int cnt = len / 8;
            long[] vals = new long[cnt];
            for (int i = 0; i < cnt; i++) {
                vals[i] = (decBuffer[decodePos++] & 0xFFL) << 56;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 48;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 40;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 32;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 24;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 16;
                vals[i] |= (decBuffer[decodePos++] & 0xFFL) << 8;
                vals[i] |= decBuffer[decodePos++] & 0xFFL;
            }
            return vals;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Reverses encFloatValue, taking the int bit pattern back to a float.
     */
    private float decFloatValue(int len) {

        return Float.intBitsToFloat(decIntValue(len));
    }

    /**
     * Reads the ints with their length check, then converts each bit pattern to a float.
     */
    private float[] decFloatArrayValues(int len) {

        int[] ints = decIntArrayValues(len);
        float[] floats = new float[ints.length];
        for (int i = 0; i < ints.length; i++) {
            floats[i] = Float.intBitsToFloat(ints[i]);
        }
        return floats;
    }

    private double decDoubleValue(int len) {

        return Double.longBitsToDouble(decLongValue(len));
    }

    private double[] decDoubleArrayValues(int len) {

        long[] longs = decLongArrayValues(len);

        double[] doubles = new double[longs.length];
        for (int i = 0; i < longs.length; i++) {
            doubles[i] = Double.longBitsToDouble(longs[i]);
        }
        return doubles;
    }

    /**
     * Blob values are raw bytes of the given length.
     */
    private byte[] decBytesValue(int len) {

        return decByteArrayValues(len);

    }

    /**
     * Reads the leading 4-byte element count of a count-prefixed array. The count must not exceed
     * len - 4, since each element needs at least one length byte; for len = 10, a count of 7 is
     * rejected because only 6 bytes follow the count.
     */
    private int decArrayCount(int len) {

        if (len < 4) {
            throw new IllegalArgumentException("Encoded value has invalid length");
        }
        // Reading the count moves decodePos past it, so callers must compute their end position
        // before calling this.
        int cnt = decIntValue(4);
        // every element is preceded by a length of at least one byte
        if (cnt < 0 || cnt > len - 4) {
            throw new IllegalArgumentException("Encoded value has invalid length");
        }
        return cnt;
    }

    /**
     * Reads the count, then each element's length and bytes until the end of the property. Every
     * element must fit before endPos and no more than cnt elements are accepted. If fewer than cnt
     * elements are present, the remaining slots stay null.
     */
    private byte[][] decBytesArrayValues(int len) {
        int cb;
        // Fixed before the count is read, so endPos covers the count field and all the elements.
        int endPos = decodePos + len;
        int cnt = decArrayCount(len);
        int i = 0;
        byte[][] vals = new byte[cnt][];

        // The loop stops at the property end, not after cnt elements, so the total length decides
        // how far reading goes.
        while (decodePos < endPos) {
            cb = decLen();
            // Both checks must hold: the element stays inside this property and the result array
            // still has room.
            if ((decodePos + cb) <= endPos && i < cnt) {
                vals[i++] = decByteArrayValues(cb);
            } else {
                throw new IllegalArgumentException("Encoded value has invalid length");
            }
        }
        return vals;
    }

    /**
     * Reads len bytes and decodes them as UTF-8.
     */
    private String decStringValue(int len) {

        try {
            byte[] ucs2 = decBytesValue(len);
            return new String(ucs2, "UTF-8");

        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Reads the count-prefixed byte arrays and turns each into a string as UTF-8.
     */
    private String[] decStringArrayValues(int len) {
        try {
            byte[][] ucs2Array = decBytesArrayValues(len);
            String[] vals = new String[ucs2Array.length];
            for (int i = 0; i < ucs2Array.length; i++) {
                vals[i] = new String(ucs2Array[i], "UTF-8");
            }
            return vals;

        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * The stored long is the number of milliseconds since the epoch.
     */
    private Date decDateValue(int len) {

        return new Date(decLongValue(len));
    }

    /**
     * Eight bytes per date with no count prefix; a length that is not a multiple of 8 is rejected.
     */
    private Date[] decDateArrayValues(int len) {

        if (len % 8 == 0) {
            int cnt = len / 8;
            Date[] vals = new Date[cnt];
            for (int i = 0; i < cnt; i++) {
                vals[i] = new Date(decLongValue(8));
            }
            return vals;
        }
        throw new IllegalArgumentException("Encoded value has invalid length");
    }

    /**
     * Decodes properties from decodePos up to decodePos + len into props, which is also returned.
     * Each property is a tag, a length and a value; every value decoder consumes exactly that
     * length, so the loop lands on the next tag. A property with an unknown type is skipped by
     * moving the cursor past its value, so that it is dropped without affecting the rest.
     */
    private PropertySet decPropertySetValue(int len, PropertySet props) {
        int t;
        int l;

        // The end is fixed at entry; nested sets and arrays compute their own, smaller end
        // positions.
        int endPos = decodePos + len;

        while (decodePos < endPos) {

            t = decTag();
            l = decLen();
            // A property whose value would run past this set's end is rejected, even if the whole
            // buffer is long enough.
            if ((decodePos + l) <= endPos) {
                // Mirrors encPropertySetValue: value type 0 is a single value, any other value
                // type is an array.
                if (Tag.getValueType(t) == 0) {
                    switch (Tag.getType(t)) {
                        case 0x00000000: // boolean
                            props.setBoolean(t, decBooleanValue(l));
                            break;

                        case 0x01000000: // byte
                            props.setByte(t, decByteValue(l));
                            break;

                        case 0x02000000: // char
                            props.setChar(t, decCharValue(l));
                            break;

                        case 0x03000000: // short
                            props.setShort(t, decShortValue(l));
                            break;

                        case 0x04000000: // int
                            props.setInt(t, decIntValue(l));
                            break;

                        case 0x05000000: // long
                            props.setLong(t, decLongValue(l));
                            break;

                        case 0x06000000: // float
                            props.setFloat(t, decFloatValue(l));
                            break;

                        case 0x07000000: // double
                            props.setDouble(t, decDoubleValue(l));
                            break;

                        case 0x08000000: // string
                            props.setString(t, decStringValue(l));
                            break;

                        case 0x09000000: // bytes
                            props.setBytes(t, decBytesValue(l));
                            break;

                        case 0x0A000000: // property set
                            props.setPropertySet(t, decPropertySetValue(l));
                            break;

                        case 0x0B000000: // date
                            Date dt = decDateValue(l);
                            props.setDate(t, dt);
                            break;

                        default:
                            // An unknown single-value type is skipped by its length instead of
                            // failing, unlike encoding, which throws on one.
                            decodePos += l;
                            break;
                    }
                } else {
                    switch (Tag.getType(t)) {
                        case 0x00000000: // boolean
                            props.setBooleanArray(t, decBooleanArrayValues(l));
                            break;

                        case 0x01000000: // byte
                            props.setByteArray(t, decByteArrayValues(l));
                            break;

                        case 0x02000000: // char
                            props.setCharArray(t, decCharArrayValues(l));
                            break;

                        case 0x03000000: // short
                            props.setShortArray(t, decShortArrayValues(l));
                            break;

                        case 0x04000000: // int
                            props.setIntArray(t, decIntArrayValues(l));
                            break;

                        case 0x05000000: // long
                            props.setLongArray(t, decLongArrayValues(l));
                            break;

                        case 0x06000000: // float
                            props.setFloatArray(t, decFloatArrayValues(l));
                            break;

                        case 0x07000000: // double
                            props.setDoubleArray(t, decDoubleArrayValues(l));
                            break;

                        case 0x08000000: // string
                            props.setStringArray(t, decStringArrayValues(l));
                            break;

                        case 0x09000000: // bytes
                            props.setBytesArray(t, decBytesArrayValues(l));
                            break;

                        case 0x0A000000: // property set
                            props.setPropertySetArray(t, decPropertySetArrayValues(l));
                            break;

                        case 0x0B000000: // date
                            props.setDateArray(t, decDateArrayValues(l));
                            break;

                        default:
                            decodePos += l;
                            break;

                    }

                }

            } else {
                // the length was invalid
                throw new IllegalArgumentException("Insufficient data to decode property set");
            }
        }
        return props;
    }

    /**
     * Nested sets are decoded into a fresh PropertySetImpl; only the outer set can go into a
     * caller-supplied object.
     */
    private PropertySet decPropertySetValue(int len) {

        return decPropertySetValue(len, new PropertySetImpl());
    }

    /**
     * Same structure as decBytesArrayValues: a count, then each nested set preceded by its length,
     * with every set checked to fit before endPos.
     */
    private PropertySet[] decPropertySetArrayValues(int len) {

        int i = 0;
        int l;
        // Taken before decArrayCount advances the cursor, so that the end includes the count
        // field.
        int endPos = decodePos + len;
        int cnt = decArrayCount(len);
        PropertySet[] propSets = new PropertySet[cnt];

        while (decodePos < endPos) {

            l = decLen();
            if ((decodePos + l) > endPos || i >= cnt) {
                throw new IllegalArgumentException("Encoded value has invalid length");
            }
            propSets[i++] = decPropertySetValue(l);
        }
        return propSets;
    }

    /**
     * Encode buffer, filled from the end toward index 0 and reused across encode calls; it only
     * grows.
     */
    private byte[] encBuffer = null;
    /**
     * Bytes still free at the front of encBuffer; the encoded data occupies indexes freeBytes
     * through length - 1.
     */
    private int freeBytes = 0;
    /**
     * Next index to write, always freeBytes - 1, and moving down after each byte.
     */
    private int encodePos = 0;

    /**
     * Array being decoded; it is set by checkHeader and decode and read by every dec method.
     */
    private byte[] decBuffer = null;
    /**
     * Cursor into decBuffer; each dec method advances it past the bytes it consumed.
     */
    private int decodePos = 0;

    /**
     * Encodes the property set into a byte array and returns it.
     *
     * @param props the PropertySet object to serialize.
     * @return a byte array containing the encoded property set.
     */
    public byte[] encode(PropertySet props) {

        // A buffer from an earlier call is reused by marking it all free; on the first call the
        // buffer is created by the first write.
        if (encBuffer != null) {
            freeBytes = encBuffer.length;
            encodePos = encBuffer.length - 1;
        }

        // encode the values.
        int len = encPropertySetValue(props);

        // encode the length
        encLen(len);

        // encode the version
        encIntValue(VERSION);

        // encode the signature
        encIntValue(SIGNATURE);

        // copy to an array which is the exact size of the encoded object and return it.
        int cbEncoded = encBuffer.length - freeBytes;
        // The used bytes run from index freeBytes to the end. An empty set gives 9 bytes:
        // signature, version, and a zero length.
        byte[] pbEncoded = new byte[cbEncoded];
        // Copying out lets the caller keep the result while encBuffer is reused by the next
        // encode.
        System.arraycopy(encBuffer, freeBytes, pbEncoded, 0, cbEncoded);
        // Marks the buffer free again so that the next encode starts from its end.
        freeBytes = encBuffer.length;
        encodePos = encBuffer.length - 1;
        return pbEncoded;
    }

    /**
     * Returns the length of the header that must precede any serialized property set.
     *
     * @return the header size in bytes
     */
    public final static int getHeaderLength() {
        // Callers can use this to check that enough bytes are present before calling checkHeader.
        return HEADER_LENGTH;
    }

    /**
     * Checks a serialized message header and returns the protocol version.
     *
     * @param ab An array that contains the serialized property set.
     * @return the protocol version.
     */
    public int checkHeader(byte[] ab) {

        // Resetting the cursor here is what lets decode rely on the header being read from offset
        // 0.
        decBuffer = ab;
        decodePos = 0;

        // A null or too-short array falls through to the exception below instead of being indexed.
        if ((ab != null) && (ab.length >= HEADER_LENGTH)) {
            // The signature must come first; the version is read only when it matches, and on
            // return decodePos is 8, just past the header.
            int sig = decIntValue(4);
            if (sig == SIGNATURE) {
                int version = decIntValue(4);
                return version;
            }
        }
        throw new IllegalArgumentException("Invalid serialized message header");
    }

    /**
     * Decodes a property set
     *
     * @param bytes A byte array containing the serialized property set.
     * @param props A property set object to deserialize into.
     */
    public PropertySet decode(byte[] bytes, PropertySet props) {

        // the buffer to read from.
        decBuffer = bytes;
        // checkHeader sets these fields again; decode depends on it leaving decodePos just past
        // the header.
        decodePos = 0;

        // check the header
        int version = checkHeader(bytes);

        // Only the current version is decoded. The outer length then bounds the decode, and any
        // bytes after it are not read.
        if (version == VERSION) {
            // Reads the outer length that encode wrote between the header and the properties.
            int len = decLen();
            return decPropertySetValue(len, props);
        }

        throw new IllegalArgumentException("Unknown message version");

    }

    /**
     * Decodes a property set
     *
     * @param bytes A byte array containing the serialized property set.
     */
    public PropertySet decode(byte[] bytes) {

        // Decodes into a new PropertySetImpl; the two-argument form decodes into the supplied set
        // instead.
        return decode(bytes, new PropertySetImpl());

    }
}
