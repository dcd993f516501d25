// Stand-in for the maker's logging library (network365.logging), which is not available:
// an SNMP trap as a log message object.
package network365.logging;

public class SNMPTrap
{
    private String oid;
    private String message;

    public SNMPTrap(String oid, String message)
    {
        this.oid = oid;
        this.message = message;
    }

    public String toString()
    {
        return "SNMP trap " + oid + ": " + message;
    }
}
