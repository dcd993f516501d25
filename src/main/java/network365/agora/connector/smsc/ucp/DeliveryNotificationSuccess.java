/*
 * Defines the success response for operation 53. It gives the 50-series success parent a
 * three-entry presence table shared by every instance, and offers a copy constructor that defers
 * to the parent.
 */
package network365.agora.connector.smsc.ucp;

public class DeliveryNotificationSuccess extends Ucp50SeriesSuccess {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        presenceTable = new int[3];

        presenceTable[0] = 1;
        // Holds 3 here, where the short message success table holds 4; the other two entries
        // match.
        presenceTable[1] = 3;
        presenceTable[2] = 2;
    }

    public String toString() {
        return super.toString("DeliveryNotificationSuccess");
    }

    public DeliveryNotificationSuccess() {
        super(53, presenceTable);
    }

    public DeliveryNotificationSuccess(
            final DeliveryNotificationSuccess obj) {
        super(obj);
    }
}
