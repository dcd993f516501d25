package network365.agora.api.extensions.mm7;

import network365.agora.api.PropertyDefinitions;

/**
 * <p>This class contains basic property field
 * defintions for MMS messages. Objects conforming to the Message interface
 * will generally be encoded as PropetySet objects and will use the definitions
 * in this class to populate the PropertySet.
 */
public final class MMSProp extends PropertyDefinitions {

    /**
     * Every message tag here uses group 5120, which differs from the 5376 used by MM7Prop.
     */
    public static final int makeMsgTag(int type, int id)
    {
        return makeTag(type, 5120, id);
    }


    public static final int makeMvMsgTag(int type, int id)
    {
        return makeMvTag(type, 5120, id);
    }

    public static final int makeAddrTag(int type, int id)
    {
        return makeTag(type, 1053696, id);
    }

    public static final int makeMvAddrTag(int type, int id)
    {
        return makeMvTag(type, 1053696, id);
    }

    // Message static properties

    public static final int MESSAGE_SENDER_VISIBILITY =
        makeMsgTag(16777216, 1);

    public static final int FILE_NAME =
        makeMsgTag(134217728, 4);

    /**
     * MMSAddress.toAddress stores tora under this tag, even though it is built with makeMsgTag and
     * not makeAddrTag.
     */
    public static final int MM_ADDRESS_TYPE =
        makeMsgTag(67108864, 5);

}
