/*
 * Resolves a command id to its shared SMPP v4 helper, returning null for unknown ids.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

public class SmppV4RequestHelperFactory extends RequestHelperFactory {
    public SessionRequestHelper find(int cmdId) {
        return SmppV4SessionRequestHelper.findSmppV4Helper(cmdId);
    }
}
