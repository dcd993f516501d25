/*
 * Submit-message request for operation type 51, described to Ucp50SeriesRequest by a static
 * presence table.
 */
package network365.agora.connector.smsc.ucp;

public class SubmitShortMessageRequest extends Ucp50SeriesRequest
{
    protected static int[] presenceTable;

    /**
     * One entry per body field, 33 in all, each between 1 and 4. The table is shared by every
     * instance, so changing it affects all requests.
     */
    static
    {
        presenceTable = new int[33];
        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 2;
        presenceTable[3] = 2;
        presenceTable[4] = 4;
        presenceTable[5] = 2;
        presenceTable[6] = 4;
        presenceTable[7] = 4;
        presenceTable[8] = 4;
        presenceTable[9] = 4;
        presenceTable[10] = 2;
        presenceTable[11] = 2;
        presenceTable[12] = 2;
        presenceTable[13] = 2;
        presenceTable[14] = 3;
        presenceTable[15] = 3;
        presenceTable[16] = 3;
        presenceTable[17] = 3;
        presenceTable[18] = 1;
        presenceTable[19] = 2;
        presenceTable[20] = 2;
        presenceTable[21] = 3;
        presenceTable[22] = 2;
        presenceTable[23] = 2;
        presenceTable[24] = 2;
        presenceTable[25] = 2;
        presenceTable[26] = 3;
        presenceTable[27] = 3;
        presenceTable[28] = 4;
        presenceTable[29] = 4;
        presenceTable[30] = 4;
        presenceTable[31] = 3;
        presenceTable[32] = 3;
    }

    public String toString()
    {
        return super.toString("SubmitShortMessageRequest");
    }

    /**
     * Type 51 is also the value ProtocolDataUnit.getObject maps to this class for an 'O' PDU.
     */
    public SubmitShortMessageRequest()
    {
        super(51, presenceTable);
    }

    /**
     * Copying defers entirely to the superclass constructor.
     */
    public SubmitShortMessageRequest(SubmitShortMessageRequest obj)
    {
        super(obj);
    }
}
