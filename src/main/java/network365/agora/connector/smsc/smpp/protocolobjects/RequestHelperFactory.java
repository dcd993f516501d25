/*
 * Delegates a command id lookup to SessionRequestHelper.find; unknown ids return null.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

public class RequestHelperFactory {
    public SessionRequestHelper find(int commandId) {
        return SessionRequestHelper.find(commandId);
    }
}
