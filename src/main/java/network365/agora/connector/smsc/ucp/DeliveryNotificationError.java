/*
 * Defines the error response for operation 53. It gives the 50-series error parent a three-entry
 * presence table, filled once at class load and shared by every instance, and offers a copy
 * constructor.
 */
package network365.agora.connector.smsc.ucp;

public class DeliveryNotificationError extends Ucp50SeriesError {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        // Holds the same values as the short message and default error tables, so only the
        // operation code tells these classes apart.
        presenceTable = new int[3];

        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 2;
    }

    public String toString() {
        return super.toString("DeliveryNotificationError");
    }

    public DeliveryNotificationError() {
        super(53, presenceTable);
    }

    public DeliveryNotificationError(final DeliveryNotificationError obj) {
        super(obj);
    }
}
