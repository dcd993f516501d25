/*
 * Holds a relative time as a unit code and an offset, packed into two bytes: the unit code first,
 * then the offset as an unsigned byte. Encode and decode accept only the six codes in Units, and
 * encode also requires an offset from 0 to 255. Anything else raises the matching encoding or
 * decoding exception. The setters do no checking, so bad values surface only at encode time.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

public class SmppV4RelativeTime extends SmppV4PduField {

    private int units;
    private int offset;

    public SmppV4RelativeTime() {
        units = 0;
        offset = 0;
    }

    /**
     * Byte arguments are sign-extended to int. For example, (byte) 200 is stored as offset -56,
     * which encode later rejects as out of range.
     */
    public SmppV4RelativeTime(byte units, byte offset) {
        setUnits(units);
        setOffset(offset);
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int val) {
        units = val;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int val) {
        offset=val;
    }

    public void encode(SmppByteBuffer bb) throws SMPPEncodingException {
        switch (units) {
            case Units.MINUTES:
            case Units.HOURS:
            case Units.DAYS:
            case Units.WEEKS:
            case Units.MONTHS:
            case Units.YEARS:
                // The range check comes before either byte is appended, so a rejected value leaves
                // nothing written by this field.
                if (offset < 0 || offset >= 256) {
                    throw new SMPPEncodingException(new StringBuffer(64) .append("Relative time offset value out of range: ") .append(offset).toString());
                }
                bb.appendByte((byte) units);
                bb.appendByte((byte) (offset & 0xff));
                break;
            default:
                throw new SMPPEncodingException(new StringBuffer(64)
                        .append("Invalid units in relative time field: ")
                        .append(units).toString());
        }
    }

    /**
     * The fields change only after a valid unit code is seen, so a failed decode keeps the
     * previous values. Example: bytes 0x01 0xC8 give units HOURS and offset 200, because the mask
     * reads the second byte as unsigned.
     */
    public void decode(SmppByteBuffer bb) throws SMPPDecodingException {
        byte[] buf = new byte[0];
        try {
            buf = bb.extractBytes(2);
        } catch (SmppNotEnoughDataException e) {
            throw new SMPPDecodingException(new StringBuffer(128)
                    .append("End of buffer reached decoding relative time. ")
                    .append(e.toString()).toString());
        }

        switch (buf[0]) {
            case Units.MINUTES:
            case Units.HOURS:
            case Units.DAYS:
            case Units.WEEKS:
            case Units.MONTHS:
            case Units.YEARS:
                units = buf[0];
                offset = (short) (buf[1] & 0xff);
                break;
            default:
                throw new SMPPDecodingException(new StringBuffer(64)
                        .append("Invalid units in relative time field: ")
                        .append(buf[0]).toString());
        }
    }

    public interface Units {
        public static final byte MINUTES = 0;
        public static final byte HOURS 	 = 1;
        public static final byte DAYS  	 = 2;
        public static final byte WEEKS 	 = 3;
        public static final byte MONTHS  = 4;
        public static final byte YEARS 	 = 5;
    }
}
