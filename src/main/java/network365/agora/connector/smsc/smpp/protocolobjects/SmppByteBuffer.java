package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The SmppByteBuffer objects allows SMPP objects to extract parameters from the data
 * streams or present the data in a byte array.
 */
public class SmppByteBuffer
{
    /**
     * Every SMPP byte attribute is represented by a single byte
     */
    public static final int BYTE_LENGTH = 1;
    /**
     * Every SMPP short attribute is represented by the 2 bytes of the MSB-first
     * order
     */
    public static final int SHORT_LENGTH = 2;
    /**
     * Every SMPP integer attribute is represented by the 4 bytes of the MSB-first
     * order
     */
    public static final int INT_LENGTH = 4;
    /**
     * Minimum length of the CString is one because of the mandatory NULL
     * charater
     */
    public static final int CSTRING_MIN_LENGTH = 1;
    /**
     * Every SMPP strings are represented according SMPP default us-ascii
     * encoding
     **/
    public static final String DEFAULT_ENCODING = "us-ascii";

    // These attributes are used for the validation of the attributes
    private static final long MIN_UNSIGNED_BYTE_VALUE = 0;
    private static final long MIN_UNSIGNED_SHORT_VALUE = 0;
    private static final long MIN_UNSIGNED_INT_VALUE = 0;
    private static final long MAX_UNSIGNED_BYTE_VALUE = 255;
    private static final long MAX_UNSIGNED_SHORT_VALUE = 65535;
    /**
     * Declared long because 4294967295 does not fit in an int.
     */
    private static final long MAX_UNSIGNED_INT_VALUE = 4294967295l;
    // Capacity incrementations
    private static final int CAPACITY_INITIAL = 300;
    /**
     * Minimum growth step. A single larger append grows the array by its own size instead.
     */
    private static final int CAPACITY_INCREMENT = 100;
    // Just aliases
    private static final byte NULL = (byte) 0;
    // The buffer containing the PDU data
    private byte[] buffer;
    // Length of the data int the buffer
    private int length;
    // Buffer length 
    private int capacity;

    /**
     * Creates the Buffer with the default capacity length.
     */
    public SmppByteBuffer() {
        // Invariant kept by every method: 0 <= length <= capacity == buffer.length.
        buffer = new byte[CAPACITY_INITIAL];
        length = 0;
        capacity = CAPACITY_INITIAL;
    }

    /**
     * Creates the Buffer with the specified data.
     */
    public SmppByteBuffer(byte[] data) {
        // The caller's array is used directly, without a copy, and counted as full. It stays
        // shared with the caller until the first append or extract replaces it.
        this.buffer = data;
        this.length = buffer.length;
        this.capacity = buffer.length;
    }

    /**
     * Creates the Buffer with the specified data.
     */
    public SmppByteBuffer(byte[] buf, int off, int len) {
        // Copies the slice, so later changes to buf do not affect this buffer. Capacity equals
        // len, so the first append grows the array.
        byte[] tmp = new byte[len];
        System.arraycopy(buf, off, tmp, 0, len);
        this.buffer = tmp;
        this.length = len;
        this.capacity = len;
    }

    /**
     * Returns length of the buffer
     */
    public int length() {
        return length;
    }

    /**
     * Returns capacity of the buffer
     */
    public int capacity() {
        return capacity;
    }

    /**
     * Returns a copy of the buffer contents as a byte array
     * @return buffer content
     */
    public byte[] getBytes() {
        byte[] temp = new byte[length];
        System.arraycopy(buffer, 0, temp, 0, length);
        return temp;
    }

    /**
     * Returns buffer
     * @return buffer
     */
    public byte[] getBuffer() {
        // Returns the backing array itself, which may be longer than length. Only indices 0 to
        // length - 1 hold data. Any extract or growth replaces the array, so a reference kept from
        // here stops reflecting this buffer.
        return buffer;
    }

    /**
     * Returns offset
     * @return offset
     */
    public int getOffset() {
        // Always 0 because extractions shift the remaining data to index 0 rather than advance an
        // offset.
        return 0;
    }

    /**
     * Clears buffer
     */
    public void clear() {
        // Only length is reset. The array and capacity are kept, and old bytes stay in the array
        // beyond length.
        length = 0;
    }

    public boolean equals(Object obj) {
        if (obj instanceof SmppByteBuffer) {
            // Compares only the first length bytes. Capacity and bytes past length do not affect
            // equality.
            return Arrays.equals(getBytes(), ((SmppByteBuffer) obj).getBytes());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Arrays.hashCode(getBytes());
    }

// ============================== APPEND OPERATIONS ============================
    /**
     * Appends a byte to the buffer.
     */
    public final void appendByte(byte data)
            throws IllegalArgumentException {
        validateCapacity(BYTE_LENGTH);
        buffer[length++] = data;
    }

    /**
     * Appends a POSITIVE byte the buffer.
     * @throws IllegalArgumentException if specified value is negative or exceeds 
     * 255.
     */
    public final void appendUnsignedByte(int data)
            throws IllegalArgumentException {
        // The range is checked before capacity, so a rejected value leaves the buffer unchanged.
        validateArgument(data, MIN_UNSIGNED_BYTE_VALUE, MAX_UNSIGNED_BYTE_VALUE);
        validateCapacity(BYTE_LENGTH);
        buffer[length++] = (byte) data;
    }

    /**
     * Appends a short to the buffer.
     */
    public final void appendShort(short data)
            throws IllegalArgumentException {
        validateCapacity(SHORT_LENGTH);
        // The 0xFF mask discards the sign bits that the arithmetic shift spreads for negative
        // values: -2 is written as FF FE.
        buffer[length++] = (byte) ((data >> 8) & 0xFF);
        buffer[length++] = (byte) (data & 0xFF);
    }

    /**
     * Appends a POSITIVE short the buffer.
     * @throws IllegalArgumentException if specified value is negative or exceeds 
     * 65535.
     */
    public final void appendUnsignedShort(int data)
            throws IllegalArgumentException {
        validateArgument(data, MIN_UNSIGNED_SHORT_VALUE, MAX_UNSIGNED_SHORT_VALUE);
        validateCapacity(SHORT_LENGTH);
        buffer[length++] = (byte) ((data >> 8) & 0xFF);
        buffer[length++] = (byte) (data & 0xFF);
    }

    /**
     * Appends an int to the buffer.
     */
    public final void appendInt(int data)
            throws IllegalArgumentException {
        validateCapacity(INT_LENGTH);
        buffer[length++] = (byte) ((data >> 24) & 0xFF);
        buffer[length++] = (byte) ((data >> 16) & 0xFF);
        buffer[length++] = (byte) ((data >> 8) & 0xFF);
        buffer[length++] = (byte) (data & 0xFF);
    }

    /**
     * Appends a POSITIVE int the buffer.
     * @throws IllegalArgumentException if specified value is negative or exceeds
     * 4 294 967 295.
     */
    public final void appendUnsignedInt(long data)
            throws IllegalArgumentException {
        validateArgument(data, MIN_UNSIGNED_INT_VALUE, MAX_UNSIGNED_INT_VALUE);
        validateCapacity(INT_LENGTH);
        // Only the low 32 bits of the long are written: 4294967295 becomes FF FF FF FF.
        buffer[length++] = (byte) ((data >> 24) & 0xFF);
        buffer[length++] = (byte) ((data >> 16) & 0xFF);
        buffer[length++] = (byte) ((data >> 8) & 0xFF);
        buffer[length++] = (byte) (data & 0xFF);
    }

    /**
     * Appends a C-like string wrapped in a byte array and having the mandatory 
     * ending NULL character to the buffer by using the default encoding.
     */
    public final void appendCString(String data)
            throws IllegalArgumentException {
        byte[] temp;
        try {
            // Characters that US-ASCII cannot represent become the encoder's replacement byte. If
            // the charset lookup fails, the platform default encoding is used.
            temp = data.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            temp = data.getBytes();
        }
        // The NUL is added after encoding. A NUL already inside data would end the string at that
        // point when it is read back with extractCString.
        byte[] temp1 = new byte[temp.length + 1];
        System.arraycopy(temp, 0, temp1, 0, temp.length);
        temp1[temp.length] = NULL;
        appendBytes(temp1);
    }

    /**
     * Appends a C-like string wrapped in a byte array and having the mandatory 
     * ending NULL character to the buffer.
     * @param String encoding
     * @throws UnsupportedEncodingException if encooding is not supported
     */
    public final void appendCString(String data, String enc)
            throws UnsupportedEncodingException, IllegalArgumentException {
        byte[] temp = data.getBytes(enc);
        byte[] temp1 = new byte[temp.length + 1];
        System.arraycopy(temp, 0, temp1, 0, temp.length);
        temp1[temp.length] = NULL;
        appendBytes(temp1);
    }

    /**
     * Appends a regular java.lang.String object to the buffer by using the 
     * default encoding.
     */
    public final void appendString(String data)
            throws IllegalArgumentException {
        byte[] temp;
        try {
            temp = data.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            temp = data.getBytes();
        }
        appendBytes(temp);
    }

    /**
     * Appends a regular java.lang.String object to the buffer 
     * @param String encoding
     * @throws UnsupportedEncodingException if encooding is not supported
     */
    public final void appendString(String data, String enc)
            throws UnsupportedEncodingException, IllegalArgumentException {
        byte[] temp = data.getBytes(enc);
        appendBytes(temp);
    }

    /**
     * Appends an array of bytes to the buffer.
     */
    public final void appendBytes(byte data[])
            throws IllegalArgumentException {
        validateCapacity(data.length);
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
    }

    /**
     * Appends an array of bytes to the buffer.
     */
    public final void appendBytes(byte[] data, int len)
            throws IllegalArgumentException {
        // Bytes are taken from index 0 of data, and len must not exceed data.length. If arraycopy
        // throws, length is unchanged because it advances only after the copy, though capacity may
        // already have grown.
        validateCapacity(len);
        System.arraycopy(data, 0, buffer, length, len);
        length += len;
    }

    /**
     * Appends an content of one SmppByteBuffer object to another.
     */
    public final void appendByteBuffer(SmppByteBuffer data)
            throws IllegalArgumentException {
        // The source bytes are copied before this buffer grows, so a buffer can append itself.
        appendBytes(data.getBytes());
    }

// ============================== EXTRACT OPERATIONS ===========================
    /**
     * Extracts and returns the byte value from the beggining of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final byte extractByte()
            throws SmppNotEnoughDataException {
        validateSize(BYTE_LENGTH);
        byte result = (byte) buffer[0];
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        // length - 1 is at least 0 here because validateSize passed.
        System.arraycopy(buffer, 1, temp, 0, length - 1);
        buffer = temp;
        length -= BYTE_LENGTH;
        return result;
    }

    /**
     * Extracts and returns the positive byte value from the beggining of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final int extractUnsignedByte()
            throws SmppNotEnoughDataException {
        validateSize(BYTE_LENGTH);
        int result = buffer[0] & 0xff;
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, 1, temp, 0, length - 1);
        buffer = temp;
        length -= BYTE_LENGTH;
        return result;
    }

    /**
     * Extracts and returns the short value from the beginning of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final short extractShort()
            throws SmppNotEnoughDataException {
        validateSize(SHORT_LENGTH);
        // The 0xFF mask drops the byte's sign extension, and the final cast takes the sign from
        // the top bit. Example: 0x80 0x01 gives -32767, while extractUnsignedShort gives 32769.
        short result = (short) (((short) buffer[0] & 0xFF) << 8);
        result |= (short) buffer[1] & 0xFF;
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, 2, temp, 0, length - 2);
        buffer = temp;
        length -= SHORT_LENGTH;
        return result;
    }

    /**
     * Extracts and returns the positive short value from the beginning of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final int extractUnsignedShort()
            throws SmppNotEnoughDataException {
        validateSize(SHORT_LENGTH);
        int result = (buffer[0] & 0xFF) << 8;
        result |= buffer[1] & 0xFF;
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, 2, temp, 0, length - 2);
        buffer = temp;
        length -= SHORT_LENGTH;
        return result;
    }

    /**
     * Extracts and returns the int value from the beginning
     * of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final int extractInt()
            throws SmppNotEnoughDataException {
        validateSize(INT_LENGTH);
        // MSB first: 00 00 01 2C gives 300.
        int result = (buffer[0] & 0xFF) << 24;
        result |= (buffer[1] & 0xFF) << 16;
        result |= (buffer[2] & 0xFF) << 8;
        result |= buffer[3] & 0xFF;
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, 4, temp, 0, length - 4);
        buffer = temp;
        length -= INT_LENGTH;
        return result;
    }

    /**
     * Extracts and returns the positive int value from the beginning
     * of the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final long extractUnsignedInt()
            throws SmppNotEnoughDataException {
        validateSize(INT_LENGTH);
        // The 0xFFl mask widens to long before the shift. With an int mask, a first byte of 0x80
        // or more would land in the sign bit. Example: FF FF FF FF gives 4294967295 here but -1
        // from extractInt.
        long result = (buffer[0] & 0xFFl) << 24;
        result |= (buffer[1] & 0xFFl) << 16;
        result |= (buffer[2] & 0xFFl) << 8;
        result |= buffer[3] & 0xFFl;
        // Remove the data from the buffer
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, 4, temp, 0, length - 4);
        buffer = temp;
        length -= INT_LENGTH;
        return result;
    }

    /**
     * Extracts a c-like string from the buffer. NULL character will be not in the
     * resulting string.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String extractCString()
            throws SmppNotEnoughDataException {
        validateSize(CSTRING_MIN_LENGTH);
        // The search stops at length, so zero bytes left past length in the array are never taken
        // as the terminator. A lone NUL returns "" and removes one byte.
        for (int i = 0; i < length; i++) {
            if (buffer[i] == NULL) {
                byte[] temp = new byte[i];
                System.arraycopy(buffer, 0, temp, 0, i);
                String result;
                try {
                    result = new String(temp, DEFAULT_ENCODING);
                } catch (UnsupportedEncodingException uee) {
                    result = new String(temp);
                }
                // Remove the CString bytes from the buffer
                removeBytes(i + 1);
                return result;
            }
        }
        throw new SmppNotEnoughDataException("Terminating NULL character not found " +
                "in the CString", 255);
    }

    /**
     * Extracts a c-like string from the buffer. NULL character will be not in the
     * resulting string.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String extractCString(String enc)
            throws SmppNotEnoughDataException, UnsupportedEncodingException {
        validateSize(CSTRING_MIN_LENGTH);
        for (int i = 0; i < length; i++) {
            if (buffer[i] == NULL) {
                byte[] temp = new byte[i];
                System.arraycopy(buffer, 0, temp, 0, i);
                String result = new String(temp, enc);
                // Remove the CString bytes from the buffer
                removeBytes(i + 1);
                return result;
            }
        }
        throw new SmppNotEnoughDataException("Terminating NULL character not found " +
                "in the CString", 255);
    }

    /**
     * Extracts a String object of the specified length from the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String extractString(int len)
            throws SmppNotEnoughDataException {
        // A negative len gets past validateSize and fails at the array allocation with
        // NegativeArraySizeException.
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        String result;
        try {
            result = new String(temp, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            result = new String(temp);
        }
        // Remove the string bytes from the buffer
        removeBytes(len);
        return result;
    }

    /**
     * Extracts a String object of the specified length from the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String extractString(int len, String enc)
            throws SmppNotEnoughDataException, UnsupportedEncodingException {
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        String result = new String(temp, enc);
        // Remove the string bytes from the buffer
        removeBytes(len);
        return result;
    }

    /**
     * Extracts an array of bytes (non-string) from the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final byte[] extractBytes(int len)
            throws SmppNotEnoughDataException {
        validateSize(len);
        byte[] result = new byte[len];
        System.arraycopy(buffer, 0, result, 0, len);
        // Remove the bytes from the buffer
        removeBytes(len);
        return result;
    }

    /**
     * Extracts an SmppByteBuffer object from the buffer.
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final SmppByteBuffer extractByteBuffer(int len)
            throws SmppNotEnoughDataException {
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        // The result wraps its own copy with capacity len, so it does not share storage with this
        // buffer.
        SmppByteBuffer result = new SmppByteBuffer(temp);
        // Remove the bytes from the buffer
        removeBytes(len);
        return result;
    }

// ============================== READ OPERATIONS ==============================
    /**
     * Reads and returns the byte value from the beggining of the buffer.
     * @return byte value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final byte readByte()
            throws SmppNotEnoughDataException {
        // Read methods leave length and contents unchanged, so repeated reads return the same
        // value.
        validateSize(BYTE_LENGTH);
        byte result = (byte) buffer[0];
        return result;
    }

    /**
     * Reads and returns the POSITIVE byte value from the beggining of the buffer.
     * @return byte value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final int readUnsignedByte()
            throws SmppNotEnoughDataException {
        validateSize(BYTE_LENGTH);
        int result = buffer[0] & 0xff;
        return result;
    }

    /**
     * Reads and returns the short value from the beginning of the buffer.
     * @return short value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final short readShort()
            throws SmppNotEnoughDataException {
        validateSize(SHORT_LENGTH);
        short result = (short) (((short) buffer[0] & 0xFF) << 8);
        result |= (short) buffer[1] & 0xFF;
        return result;
    }

    /**
     * Reads and returns the POSITIVE short value from the beginning of the buffer.
     * @return short value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final int readUnsignedShort()
            throws SmppNotEnoughDataException {
        validateSize(SHORT_LENGTH);
        int result = (buffer[0] & 0xFF) << 8;
        result |= buffer[1] & 0xFF;
        return result;
    }

    /**
     * Reads and returns the int value from the beginning
     * of the buffer.
     * @return int value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final int readInt()
            throws SmppNotEnoughDataException {
        validateSize(INT_LENGTH);
        int result = (buffer[0] & 0xFF) << 24;
        result |= (buffer[1] & 0xFF) << 16;
        result |= (buffer[2] & 0xFF) << 8;
        result |= buffer[3] & 0xFF;
        return result;
    }

    /**
     * Reads and returns the POSITIVE int value from the beginning
     * of the buffer.
     * @return int value extracted from the beginning of the buffer
     * @throws SmppNotEnoughDataException if attempting to read more data than 
     * the buffer has
     */
    public final long readUnsignedInt()
            throws SmppNotEnoughDataException {
        validateSize(INT_LENGTH);
        long result = (buffer[0] & 0xFFl) << 24;
        result |= (buffer[1] & 0xFFl) << 16;
        result |= (buffer[2] & 0xFFl) << 8;
        result |= buffer[3] & 0xFFl;
        return result;
    }

    /**
     * Reads and returns the C-like string from the buffer. NULL character will
     * be not in the resulting string.
     * @return CString extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String readCString()
            throws SmppNotEnoughDataException {
        // Same terminator search as extractCString, but nothing is removed from the buffer.
        validateSize(CSTRING_MIN_LENGTH);
        for (int i = 0; i < length; i++) {
            if (buffer[i] == NULL) {
                byte[] temp = new byte[i];
                System.arraycopy(buffer, 0, temp, 0, i);
                String result;
                try {
                    result = new String(temp, DEFAULT_ENCODING);
                } catch (UnsupportedEncodingException uee) {
                    result = new String(temp);
                }
                return result;
            }
        }
        throw new SmppNotEnoughDataException("Terminating NULL character not found " +
                "in the CString", 255);
    }

    /**
     * Reads and returns the C-like string from the buffer. NULL character will
     * be not in the resulting string.
     * @return CString extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String readCString(String enc)
            throws SmppNotEnoughDataException, UnsupportedEncodingException {
        validateSize(CSTRING_MIN_LENGTH);
        for (int i = 0; i < length; i++) {
            if (buffer[i] == NULL) {
                byte[] temp = new byte[i];
                System.arraycopy(buffer, 0, temp, 0, i);
                String result = new String(temp, enc);
                return result;
            }
        }
        throw new SmppNotEnoughDataException("Terminating NULL character not found " +
                "in the CString", 255);
    }

    /**
     * Reads and returns a java.lang.String of the specified length from the beginning
     * of the buffer.
     * @return instance of the java.lang.String extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String readString(int len)
            throws SmppNotEnoughDataException {
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        String result;
        try {
            result = new String(temp, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            result = new String(temp);
        }
        return result;
    }

    /**
     * Reads and returns a java.lang.String of the specified length from the beginning
     * of the buffer.
     * @return instance of the java.lang.String extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final String readString(int len, String enc)
            throws SmppNotEnoughDataException, UnsupportedEncodingException {
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        String result = new String(temp, enc);
        return result;
    }

    /**
     * Reads and returns an array of bytes of the specified length from the beginning
     * of the buffer.
     * @return array extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final byte[] readBytes(int len)
            throws SmppNotEnoughDataException {
        validateSize(len);
        byte[] result = new byte[len];
        System.arraycopy(buffer, 0, result, 0, len);
        return result;
    }

    /**
     * Reads and returns an instance of an SmppByteBuffer with contents from the 
     * buffer.
     * @return instance of the SmppByteBuffer extracted from the buffer
     * @throws SmppNotEnoughDataException if attempting to extract more data that 
     * the buffer has
     */
    public final SmppByteBuffer readByteBuffer(int len)
            throws SmppNotEnoughDataException {
        validateSize(len);
        byte[] temp = new byte[len];
        System.arraycopy(buffer, 0, temp, 0, len);
        SmppByteBuffer result = new SmppByteBuffer(temp);
        return result;
    }

// ============================== APPEND OPERATIONS ============================
    // LENGTH is always parsed as POSITIVE SHORT
    public final void appendByteTlv(short tag, byte data)
            throws IllegalArgumentException {
        appendShort(tag);
        // TLV layout is the tag as 2 bytes, the length as an unsigned 2 bytes, then the value.
        // appendByteTlv(tag, 5) writes the tag, 00 01, 05.
        appendUnsignedShort(BYTE_LENGTH);
        appendByte(data);
    }

    /**
     * Tag and length are written before appendUnsignedByte checks the range. An out-of-range value
     * therefore throws with four bytes of an incomplete TLV already appended.
     */
    public final void appendUnsignedByteTlv(short tag, int data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(BYTE_LENGTH);
        appendUnsignedByte(data);
    }

    public final void appendShortTlv(short tag, short data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(SHORT_LENGTH);
        appendShort(data);
    }

    /**
     * As with the byte form, the range of data is checked only after tag and length are already in
     * the buffer.
     */
    public final void appendUnsignedShortTlv(short tag, int data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(SHORT_LENGTH);
        appendUnsignedShort(data);
    }

    public final void appendIntTlv(short tag, int data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(INT_LENGTH);
        appendInt(data);
    }

    /**
     * As with the byte form, the range of data is checked only after tag and length are already in
     * the buffer.
     */
    public final void appendUnsignedIntTlv(short tag, long data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(INT_LENGTH);
        appendUnsignedInt(data);
    }

    // Used the default encoding.
    public final void appendCStringTlv(short tag, String data)
            throws IllegalArgumentException {
        byte[] temp;
        try {
            temp = data.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            temp = data.getBytes();
        }
        // The length field counts the terminating NUL: "abc" is written as the tag, 00 04, then 61
        // 62 63 00. Encoded data longer than 65534 bytes fails on the length field after the tag
        // is already written.
        byte[] temp1 = new byte[temp.length + 1];
        System.arraycopy(temp, 0, temp1, 0, temp.length);
        temp1[temp.length] = NULL;
        appendShort(tag);
        appendUnsignedShort(temp1.length);
        appendBytes(temp1);
    }

    public final void appendCStringTlv(short tag, String data, String enc)
            throws UnsupportedEncodingException, IllegalArgumentException {
        byte[] temp = data.getBytes(enc);
        byte[] temp1 = new byte[temp.length + 1];
        System.arraycopy(temp, 0, temp1, 0, temp.length);
        temp1[temp.length] = NULL;
        appendShort(tag);
        appendUnsignedShort(temp1.length);
        appendBytes(temp1);
    }

    public final void appendStringTlv(short tag, String data)
            throws IllegalArgumentException {
        byte[] temp;
        try {
            temp = data.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            temp = data.getBytes();
        }
        // The length counts only the encoded bytes, with no terminator: "abc" gives 00 03 then 61
        // 62 63.
        appendShort(tag);
        appendUnsignedShort(temp.length);
        appendBytes(temp);
    }

    public final void appendStringTlv(short tag, String data, String enc)
            throws UnsupportedEncodingException, IllegalArgumentException {
        byte[] temp = data.getBytes(enc);
        appendShort(tag);
        appendUnsignedShort(temp.length);
        appendBytes(temp);
    }

    public final void appendBytesTlv(short tag, byte[] data)
            throws IllegalArgumentException {
        appendShort(tag);
        appendUnsignedShort(data.length);
        appendBytes(data);
    }

// ============================== EXTRACT OPERATIONS ===========================
    public final byte extractByteTlv()
            throws SmppProtocolException {
        // The local length shadows the field. The length field is removed before it is checked, so
        // after a SmppProtocolException the buffer starts at the value bytes. A buffer holding
        // fewer than two bytes fails earlier with SmppNotEnoughDataException.
        int length = extractUnsignedShort();
        if (length == BYTE_LENGTH) {
            return extractByte();
        } else {
            throw new SmppProtocolException("Length of the byte TLV is not valid.",
                    255);
        }
    }

    public final int extractUnsignedByteTlv()
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length == BYTE_LENGTH) {
            return extractUnsignedByte();
        } else {
            throw new SmppProtocolException("Length of the byte TLV is not valid.",
                    255);
        }
    }

    public final short extractShortTlv()
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length == SHORT_LENGTH) {
            return extractShort();
        } else {
            throw new SmppProtocolException("Length of the short TLV is not valid.",
                    255);
        }
    }

    public final int extractUnsignedShortTlv()
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length == SHORT_LENGTH) {
            return extractUnsignedShort();
        } else {
            throw new SmppProtocolException("Length of the short TLV is not valid.",
                    255);
        }
    }

    public final int extractIntTlv()
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length == INT_LENGTH) {
            return extractInt();
        } else {
            throw new SmppProtocolException("Length of the int TLV is not valid.",
                    255);
        }
    }

    public final long extractUnsignedIntTlv()
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length == INT_LENGTH) {
            return extractUnsignedInt();
        } else {
            throw new SmppProtocolException("Length of the int TLV is not valid.",
                    255);
        }
    }

    // Assumed default encoding.
    public final String extractCStringTlv(int minLength, int maxLength)
            throws SmppProtocolException {
        // The local length shadows the field and only gates the range check. extractCString then
        // removes bytes up to the first NUL, so the number of bytes consumed need not equal the
        // declared length.
        int length = extractUnsignedShort();
        if (length >= minLength && length <= maxLength) {
            return extractCString();
        } else {
            throw new SmppProtocolException("Length of the CString TLV is out of range.",
                    255);
        }
    }

    public final String extractCStringTlv(int minLength, int maxLength, String enc)
            throws SmppProtocolException, UnsupportedEncodingException {
        int length = extractUnsignedShort();
        if (length >= minLength && length <= maxLength) {
            return extractCString(enc);
        } else {
            throw new SmppProtocolException("Length of the CString TLV is out of range.",
                    255);
        }
    }

    // Assumed default encoding.
    public final String extractStringTlv(int minLength, int maxLength)
            throws SmppProtocolException {
        // Unlike the CString form, exactly the declared number of bytes is removed.
        int length = extractUnsignedShort();
        if (length >= minLength && length <= maxLength) {
            return extractString(length);
        } else {
            throw new SmppProtocolException("Length of the String TLV is out of range.",
                    255);
        }
    }

    public final String extractStringTlv(int minLength, int maxLength, String enc)
            throws SmppProtocolException, UnsupportedEncodingException {
        int length = extractUnsignedShort();
        if (length >= minLength && length <= maxLength) {
            return extractString(length, enc);
        } else {
            throw new SmppProtocolException("Length of the String TLV is out of range.",
                    255);
        }
    }

    public final byte[] extractBytesTlv(int minLength, int maxLength)
            throws SmppProtocolException {
        int length = extractUnsignedShort();
        if (length >= minLength && length <= maxLength) {
            return extractBytes(length);
        } else {
            throw new SmppProtocolException("Length of the byte array TLV is out of range.",
                    255);
        }
    }

    public final byte[] extractBytesTlv()
            throws SmppProtocolException {
        // Any declared length from 0 to 65535 is accepted. If fewer bytes remain,
        // SmppNotEnoughDataException is thrown with the length field already consumed.
        int length = extractUnsignedShort();
        return extractBytes(length);
    }

    /**
     * Takes long so that int and unsigned-int arguments share one check. Both bounds are
     * inclusive.
     */
    private final void validateArgument(long argument, long min, long max)
            throws IllegalArgumentException {

        if (argument < min || argument > max) {
            throw new IllegalArgumentException(new StringBuffer().
                    append("Attempt to assign [").append(argument).
                    append("] to a variable with allowed range [").append(min).
                    append(" ... ").append(max).append("].").toString());
        }
    }

    /**
     * Grows by the larger of dataSize and CAPACITY_INCREMENT. That is always enough because
     * capacity never falls below length. Example: with capacity 300 and length 290, appending 20
     * bytes gives capacity 400. Appending 150 bytes to a full 300 gives 450.
     */
    private final void validateCapacity(int dataSize) {
        if (capacity < length + dataSize) {
            capacity += dataSize > CAPACITY_INCREMENT ? dataSize : CAPACITY_INCREMENT;
            byte[] temp = new byte[capacity];
            System.arraycopy(buffer, 0, temp, 0, length);
            buffer = temp;
        }
    }

    /**
     * Checks against the data held (length), not against capacity.
     */
    private final void validateSize(int dataSize)
            throws SmppNotEnoughDataException {
        if (length < dataSize) {
            String s = new StringBuffer(128).append("Attemp to extract data of the [").append(dataSize).append("] octets length from " + "the buffer that only contains [").append(length).append("] octets.").toString();

            throw new SmppNotEnoughDataException(s, 255);
        }
    }

    /**
     * Shifts the remaining bytes down to index 0 in a fresh array of the same capacity. Data
     * always starts at index 0, and getOffset and every read rely on that. Each removal copies the
     * whole remainder.
     */
    private final void removeBytes(int len) {
        byte[] temp = new byte[capacity];
        System.arraycopy(buffer, len, temp, 0, length - len);
        buffer = temp;
        length -= len;
    }
}
