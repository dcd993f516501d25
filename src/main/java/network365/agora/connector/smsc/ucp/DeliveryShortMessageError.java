/*
 * Defines the error response for operation 52. It gives the 50-series error parent a three-entry
 * presence table, filled once at class load and shared by every instance, plus a copy constructor.
 */
package network365.agora.connector.smsc.ucp;

public class DeliveryShortMessageError extends Ucp50SeriesError {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        // Holds the same 1, 1, 2 values as the notification and default error tables, so operation
        // 52 alone sets this class apart.
        presenceTable = new int[3];

        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 2;
    }

    public String toString() {
        return super.toString("DeliveryShortMessageError");
    }

    public DeliveryShortMessageError() {
        super(52, presenceTable);
    }

    public DeliveryShortMessageError(final DeliveryShortMessageError obj) {
        super(obj);
    }
}
