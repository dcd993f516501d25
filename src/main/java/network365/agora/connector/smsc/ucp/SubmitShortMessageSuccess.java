/*
 * Submit-message positive response for operation type 51, handing Ucp50SeriesSuccess a three-entry
 * presence table. ProtocolDataUnit.getObject picks it when an 'R' PDU's first field is "A".
 */
package network365.agora.connector.smsc.ucp;

public class SubmitShortMessageSuccess extends Ucp50SeriesSuccess
{
    protected static int[] presenceTable;

    static
    {
        presenceTable = new int[3];
        presenceTable[0] = 1;
        presenceTable[1] = 4;
        presenceTable[2] = 2;
    }

    public String toString()
    {
        return super.toString("SubmitShortMessageSuccess");
    }

    public SubmitShortMessageSuccess()
    {
        super(51, presenceTable);
    }

    public SubmitShortMessageSuccess(SubmitShortMessageSuccess obj)
    {
        super(obj);
    }
}
