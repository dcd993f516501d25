/*
 * Defines the request for operation 53. It gives the 50-series request parent a 33-entry presence
 * table, one value per field position from index 0 upward. The table is filled once when the class
 * loads and is shared by every instance, so changing an entry affects all notification requests.
 */
package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP Delivery Notification Request.
 */
public class DeliveryNotificationRequest extends Ucp50SeriesRequest {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        // Differs from the short message request table only at indices 12, 13, 15 to 17, 19, 23 to
        // 25, 28 and 30. Index 29 is the only entry here that holds 4.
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
        presenceTable[12] = 3;
        presenceTable[13] = 3;
        presenceTable[14] = 1;
        presenceTable[15] = 1;
        presenceTable[16] = 1;
        presenceTable[17] = 1;
        presenceTable[18] = 1;
        presenceTable[19] = 3;
        presenceTable[20] = 2;
        presenceTable[21] = 2;
        presenceTable[22] = 3;
        presenceTable[23] = 3;
        presenceTable[24] = 3;
        presenceTable[25] = 3;
        presenceTable[26] = 3;
        presenceTable[27] = 3;
        presenceTable[28] = 3;
        presenceTable[29] = 4;
        presenceTable[30] = 3;
        presenceTable[31] = 3;
        presenceTable[32] = 3;
    }

    public String toString() {
        return super.toString("DeliveryNotificationRequest");
    }

    public DeliveryNotificationRequest() {
        super(53, presenceTable);
    }

    /**
     * Hands the existing request to the parent's copy constructor. The presence table is static,
     * so it is not a per-instance value.
     */
    public DeliveryNotificationRequest(
            final DeliveryNotificationRequest obj) {
        super(obj);
    }
}
