/*
 * Defines an error response whose operation code is chosen by the caller. It passes that code and
 * a three-entry presence table to the 50-series error parent.
 */
package network365.agora.connector.smsc.ucp;

public class DefaultUcp50SeriesError extends Ucp50SeriesError {
    // Presence indicator for each field
    protected static int[] presenceTable;
    static {
        presenceTable = new int[3];

        presenceTable[0] = 1;
        presenceTable[1] = 1;
        presenceTable[2] = 2;
    }

    public String toString() {
        return super.toString("DefaultUcp50SeriesError");
    }

    /**
     * The fixed-operation error classes hard-code 52 or 53. This one passes the caller's operation
     * type straight to the parent, with the same 1, 1, 2 table.
     */
    public DefaultUcp50SeriesError(int opType) {
        super(opType, presenceTable);
    }
}
