/*
 * Defines the integer property tags used for MM7 messages and addresses, each built by passing a
 * type code, a fixed group value and an id to the tag builders inherited from PropertyDefinitions.
 * All message properties below go through makeMsgTag, and nested interfaces supply plain integer
 * code sets.
 */
package network365.agora.api.extensions.mm7;

import network365.agora.api.PropertyDefinitions;

public class MM7Prop extends PropertyDefinitions 
{
    /**
     * Every message tag passes the same group value, so two message properties differ only in type
     * and id; reusing an id with the same type passes identical arguments to makeTag.
     */
    public static final int makeMsgTag(int type, int id)
    {
        return makeTag(type, 5376, id);
    }

    /**
     * Same group value as makeMsgTag, routed through makeMvTag instead.
     */
    public static final int makeMvMsgTag(int type, int id)
    {
        return makeMvTag(type, 5376, id);
    }

    /**
     * Address tags pass a different group value than message tags, so an address tag never shares
     * its arguments with a message tag of equal type and id.
     */
    public static final int makeAddrTag(int type, int id)
    {
        return makeTag(type, 1053952, id);
    }

    public static final int makeMvAddrTag(int type, int id)
    {
        return makeMvTag(type, 1053952, id);
    }


    // Message Properties 

    public static final int TRANSACTION_ID =
        makeMsgTag(134217728, 0);

    /**
     * Ids 0 through 15 are each used once here, so a new message property should take an unused id
     * such as 16.
     */
    public static final int MESSAGE_TYPE = 
        makeMsgTag(67108864, 1);

    public static final int VASP_ID =
        makeMsgTag(134217728, 2);

    public static final int VAS_ID =
        makeMsgTag(134217728, 3);

    public static final int MM7_VERSION = 
        makeMsgTag(134217728, 4);

    public static final int SERVICE_CODE = 
        makeMsgTag(134217728, 5);

    public static final int LINKED_ID =
        makeMsgTag(134217728, 6);

    public static final int MESSAGE_CLASS = 
        makeMsgTag(67108864, 7);

    public static final int REPLY_CHARGING_SIZE =
        makeMsgTag(67108864, 8);

    /**
     * READ_REPLY and DISTRIBUTION_INDICATOR pass 0 as their type code, unlike the other tags.
     */
    public static final int READ_REPLY =
        makeMsgTag(0, 9);

    public static final int DISTRIBUTION_INDICATOR = 
        makeMsgTag(0, 10);

    public static final int CHARGED_PARTY =
        makeMsgTag(67108864, 11);

    public static final int RELAY_SERVER =
        makeMsgTag(134217728, 12);

    public static final int ERROR_CODE = 
        makeMsgTag(67108864, 13);
    
    public static final int ERROR_STATUS =
        makeMsgTag(134217728, 14);

    public static final int DRM_CONTENT = 
        makeMsgTag(134217728, 15);

    /**
     * Codes run from 0 to 16, with each request immediately followed by its response.
     */
    public interface MesssageType 
    {
        public static final int
        MM7_SUBMIT_REQ = 0,
            MM7_SUBMIT_RES = 1,
            MM7_DELIVER_REQ = 2,
            MM7_DELIVER_RES = 3,
            MM7_CANCEL_REQ = 4,
            MM7_CANCEL_RES = 5,
            MM7_REPLACE_REQ = 6,
            MM7_REPLACE_RES = 7,
            MM7_DELIVERY_REPORT_REQ = 8,
            MM7_DELIVERY_REPORT_RES = 9,
            MM7_READ_REPLY_REQ = 10,
            MM7_READ_REPLY_RES = 11,
            MM7_EXTENDED_CANCEL_REQ = 12,
            MM7_EXTENDED_CANCEL_RES = 13,
            MM7_RS_ERROR_RES = 14,
            MM7_VASP_ERROR_RES = 15,
            MM7_FAULT_RES = 16;
    }

    public interface MessageClass
    {
        public static final int
        PERSONAL = 0,
            INFORMATIONAL = 1,
            ADVERTISEMENT = 2,
            AUTO = 3;
    }

    public interface ChargedParty
    {
        public static final int
        SENDER = 0,
            RECEIVER = 1,
            BOTH = 2,
            NEITHER = 3;
    }

}
