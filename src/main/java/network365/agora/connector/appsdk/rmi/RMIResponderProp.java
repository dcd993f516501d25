/*
 * Defines the property tag that ConnectorSession reads from a decoded send reply to get the
 * unroutable recipient addresses.
 */
package network365.agora.connector.appsdk.rmi;

import network365.agora.api.PropertyDefinitions;

/**
 * Defines standard properties used by RMIResponder
 */
public final class RMIResponderProp extends PropertyDefinitions {
    
    /**
     * Passes the caller's type and id to the inherited makeMvTag, along with one fixed value
     * shared by every tag made here.
     */
    public static final int makeMvRmiTag(int type, int id) {
        return makeMvTag(type, 0x00200000, id);
    }

    public static final int UNROUTABLE_RECIPIENTS = makeMvRmiTag(167772160, 14);

}
