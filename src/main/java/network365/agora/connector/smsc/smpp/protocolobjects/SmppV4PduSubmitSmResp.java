/*
 * Holds the fields of a submit response PDU and converts them to and from bytes. encodeParameters
 * and decodeParameters both use the same order: reserved field, the fixed-length reference built
 * with length 9, a 2-byte count, then one entry per counted failure. Changing one side means
 * changing the other. The count field also marks how far the entry array is filled;
 * addUnSuccessSme grows the array and getUnSuccessSmes copies from it.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.connector.smsc.smpp.SMPPDecodingException;
import network365.agora.connector.smsc.smpp.SMPPEncodingException;

public class SmppV4PduSubmitSmResp extends SmppV4Pdu {

    private SmppV4FixedLengthHexString 	scMsgReference = new SmppV4FixedLengthHexString(9);
    /**
     * Doubles as the number of filled slots in unSuccessSme, so encodeParameters writes exactly
     * this many entries from the front of the array.
     */
    private SmppV4Integer2Byte    		numUnSuccess = new SmppV4Integer2Byte();

    /**
     * Starts with room for 4 entries. addUnSuccessSme keeps at least one free slot after
     * numUnSuccess, and decode replaces the array with one sized to the count plus one free slot.
     */
    private SmppV4UnsuccessfulSme[] 	unSuccessSme = new SmppV4UnsuccessfulSme[4];

    /**
     * Uses command id 0x80010004, which is the submit request id 0x00010004 with its top bit set;
     * findSmppV4Helper returns null for this id.
     */
    public SmppV4PduSubmitSmResp(ConnectionContext conCtx) {
        super(conCtx, 0x80010004 );
    }

    public String getScMsgReference() {
        return scMsgReference.getValue();
    }

    public void setScMsgReference(String ref) {
        scMsgReference.setValue(ref);
    }


    /**
     * Returns a fresh array of exactly numUnSuccess entries, so callers see no spare slots.
     * Replacing elements of the returned array leaves this PDU's array unchanged, but the entry
     * objects themselves are shared.
     */
    public SmppV4UnsuccessfulSme[] getUnSuccessSmes() {
        SmppV4UnsuccessfulSme[] t = new SmppV4UnsuccessfulSme[numUnSuccess.getValue()];
        System.arraycopy(unSuccessSme, 0, t, 0, t.length);
        return t;
    }

    /**
     * Stores at the current count, then doubles the array once its last slot is filled, so the
     * next add always has room. Example: with the starting length 4, the fourth add stores at
     * index 3, sets i to 4, grows the array to 8 and records count 4.
     */
    public void addUnSuccessSme(SmppV4UnsuccessfulSme sme) {
        int i = numUnSuccess.getValue();
        unSuccessSme[i++] = sme;
        if (i == unSuccessSme.length) {
            SmppV4UnsuccessfulSme[] tmp = new SmppV4UnsuccessfulSme[i * 2];
            System.arraycopy(unSuccessSme, 0, tmp, 0, i);
            unSuccessSme = tmp;
        }
        numUnSuccess.setValue(i);
    }

    protected SmppByteBuffer encodeParameters(SmppByteBuffer bb) throws SmppProtocolException {

        // The reserved field goes first because decodeParameters reads it first.
        encodeReservedField(bb);

        // Each field failure is rewrapped as SmppProtocolException, with a message naming the
        // field, so the caller can tell which field failed.
        try {
            scMsgReference.encode(bb);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException(new StringBuffer(128).append("Failed to encode sc_msg_reference. ").append(e.toString()).toString(), 164);
        }

        try {
            numUnSuccess.encode(bb);
        } catch (SMPPEncodingException e) {
            throw new SmppProtocolException(new StringBuffer(128).append("Failed to encode Num_UnSuccess. ").append(e.toString()).toString(), 255);
        }

        // Only the first numUnSuccess slots are written; spare slots are never encoded.
        for (int i = 0; i < numUnSuccess.getValue(); i++) {
            try {
                unSuccessSme[i].encode(bb);
            } catch (SMPPEncodingException e) {
                throw new SmppProtocolException(new StringBuffer(128).append("Failed to encode UnSuccess_SME. ").append(e.toString()).toString(), 255);
            }
        }
        return bb;
    }

    protected void decodeParameters(SmppByteBuffer bb) throws SmppProtocolException {
        // Consumed before the early return, so even a header-only error response reads the
        // reserved field.
        decodeReservedField(bb);
        // an error response may consist of the header only
        if (status != 0 && length == 20) {
            return;
        }
        try {
            scMsgReference.decode(bb);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException(new StringBuffer(128).append("Failed to decode sc_msg_reference. ").append(e.toString()).toString(), 164);
        }
        try {
            numUnSuccess.decode(bb);
        } catch (SMPPDecodingException e) {
            throw new SmppProtocolException(new StringBuffer(128).append("Failed to decode Num_UnSuccess. ").append(e.toString()).toString(), 255);
        }
        // Sized to the decoded count plus one free slot, which drops anything added before decoding.
        // A count of 0 gives a single free slot and no entry reads.
        unSuccessSme = new SmppV4UnsuccessfulSme[numUnSuccess.getValue() + 1];

        // Each entry is a fresh object decoded in turn. A failure partway through leaves
        // numUnSuccess already set and the earlier slots already filled.
        for (int i = 0; i < numUnSuccess.getValue(); i++) {
            unSuccessSme[i] = new SmppV4UnsuccessfulSme();
            try {
                unSuccessSme[i].decode(bb);
            } catch (SMPPDecodingException e) {
                throw new SmppProtocolException(new StringBuffer(128) .append("Failed to decode UnSuccess_SME. ") .append(e.toString()).toString(), 255);
            }
        }
    }
}
