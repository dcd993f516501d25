package network365.agora.server;

import network365.agora.api.PropertyDefinitions;

/**
 * Provides constant (static) definitions of the property tags
 * raised by the ChargeLog.
 */
public final class ChargeLogProp extends PropertyDefinitions {

   /**
    * All charge log tags share one group value passed to makeTag; only type and sequence vary.
    */
   static final public int makeChargeLogTag(int type, int sequence) {
        return(makeTag(type, 2097152, sequence));
    }

    // The following definitions define the tags associated with
    // the contents of the charge log properties.
    
    public static final int CHARGE_LOG_ACCOUNT = makeChargeLogTag(134217728, 1);
    /**
     * Sequences 1 to 8 keep each tag distinct, so a new tag needs an unused sequence.
     */
    public static final int CHARGE_LOG_TIMESTAMP = makeChargeLogTag(184549376, 2);
    public static final int CHARGE_LOG_SERVICEID = makeChargeLogTag(67108864, 3);
    public static final int CHARGE_LOG_SERVICENAME = makeChargeLogTag(134217728, 4);
    public static final int CHARGE_LOG_CATEGORY = makeChargeLogTag(67108864, 5);
    public static final int CHARGE_LOG_UNITS = makeChargeLogTag(67108864, 6);
    public static final int CHARGE_LOG_USER =  makeChargeLogTag(167772160, 7);
    public static final int CHARGE_LOG_INFO = makeChargeLogTag(134217728, 8);

}
