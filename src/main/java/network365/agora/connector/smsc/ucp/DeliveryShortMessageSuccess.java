/*
 * Defines the success response for operation 52. It gives the 50-series success parent a
 * three-entry presence table shared by every instance, and offers a copy constructor that defers
 * to the parent.
 */
package network365.agora.connector.smsc.ucp;

public class DeliveryShortMessageSuccess extends Ucp50SeriesSuccess {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        presenceTable = new int[3];

        presenceTable[0] = 1;
        // Holds 4 here, where the notification success table has 3 at the same index.
        presenceTable[1] = 4;
        presenceTable[2] = 2;
    }

    public String toString() {
        return super.toString("DeliveryShortMessageSuccess");
    }

    public DeliveryShortMessageSuccess() {
        super(52, presenceTable);
    }

    public DeliveryShortMessageSuccess(
            final DeliveryShortMessageSuccess obj) {
        super(obj);
    }
}
