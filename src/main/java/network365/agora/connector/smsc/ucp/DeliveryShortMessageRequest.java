/*
 * Defines the request for operation 52. It gives the 50-series request parent a 33-entry presence
 * table, one value per field position from index 0 upward. The table is built once at class load
 * and shared by all instances, so editing an entry changes every short message request.
 */
package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP Delivery Short Message Request.
 */
public class DeliveryShortMessageRequest extends Ucp50SeriesRequest {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        // Holds 4 at indices 28 to 30, and 2 at 12, 13, 19 to 21 and 23 to 25. Compare with the
        // notification request table before editing either.
        presenceTable = new int[33];

        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 3;
        presenceTable[3] = 3;
        presenceTable[4] = 3;
        presenceTable[5] = 3;
        presenceTable[6] = 3;
        presenceTable[7] = 3;
        presenceTable[8] = 3;
        presenceTable[9] = 3;
        presenceTable[10] = 3;
        presenceTable[11] = 3;
        presenceTable[12] = 2;
        presenceTable[13] = 2;
        presenceTable[14] = 1;
        presenceTable[15] = 3;
        presenceTable[16] = 3;
        presenceTable[17] = 3;
        presenceTable[18] = 1;
        presenceTable[19] = 2;
        presenceTable[20] = 2;
        presenceTable[21] = 2;
        presenceTable[22] = 3;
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

    public String toString() {
        return super.toString("DeliveryShortMessageRequest");
    }

    public DeliveryShortMessageRequest() {
        super(52, presenceTable);
    }

    /**
     * Hands the existing request to the parent's copy constructor. The static table is shared, not
     * held per instance.
     */
    public DeliveryShortMessageRequest(
            final DeliveryShortMessageRequest obj) {
        super(obj);
    }
}
