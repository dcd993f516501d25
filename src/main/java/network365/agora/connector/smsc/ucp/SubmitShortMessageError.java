/*
 * Submit-message error response for operation type 51. It passes Ucp50SeriesError a three-entry
 * presence table with one value per field. The copy constructor defers wholly to the superclass.
 */
package network365.agora.connector.smsc.ucp;

public class SubmitShortMessageError extends Ucp50SeriesError
{
    protected static int[] presenceTable;

    static
    {
        presenceTable = new int[3];
        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 2;
    }

    public String toString()
    {
        return super.toString("SubmitShortMessageError");
    }

    public SubmitShortMessageError()
    {
        super(51, presenceTable);
    }

    public SubmitShortMessageError(SubmitShortMessageError obj)
    {
        super(obj);
    }
}
