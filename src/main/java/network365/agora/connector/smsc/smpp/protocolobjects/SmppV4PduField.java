package network365.agora.connector.smsc.smpp.protocolobjects;

/**
 * Base of the SMPP 4.0 PDU field types, with the hex tables their print and
 * check methods use.
 */
public abstract class SmppV4PduField {
    protected static final char[] hexDigit = "0123456789ABCDEF".toCharArray();

    // Indexed by any char; true for 0-9, A-F and a-f.
    protected static final boolean[] isHexDigit = new boolean[65536];

    static {
        for (int i = 0; i < 16; i++) {
            isHexDigit[hexDigit[i]] = true;
            isHexDigit[Character.toLowerCase(hexDigit[i])] = true;
        }
    }
}
