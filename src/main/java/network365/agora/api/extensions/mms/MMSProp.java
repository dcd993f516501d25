/*
 * Builds integer property tags for MMS message and address properties by passing a fixed group
 * value to the inherited tag builders: 5120 for message tags and 1053696 for address tags. Each
 * builder comes in a single-valued and a multi-valued form. Both defined properties are message
 * tags with the same data type, and their byte values come from the nested constant interfaces.
 */
package network365.agora.api.extensions.mms;

import network365.agora.api.PropertyDefinitions;

public final class MMSProp extends PropertyDefinitions {

  //**************************************************************************
  //Factory Methods
  //**************************************************************************

  public static final int makeMsgTag(int dataType, int id) {
    // Ids must stay unique within the message group: MESSAGE_CLASS uses 0 and
    // MESSAGE_SENDER_VISIBILITY uses 1.
    return makeTag(dataType, 5120, id);
  }

  public static final int makeMvMsgTag(int dataType, int id) {
    return makeMvTag(dataType, 5120, id);
  }

  public static final int makeAddrTag(int dataType, int id) {
    return makeTag(dataType, 1053696, id);
  }

  public static final int makeMvAddrTag(int dataType, int id) {
    return makeMvTag(dataType, 1053696, id);
  }

  //**************************************************************************
  //MMS properties
  //**************************************************************************

  /**
   * <table border><tr><td rowspan=2>Type</td><td>Byte</td></tr>
   * <tr><td>{@link MessageClass}</td></tr></table>
   */
  public static final int MESSAGE_CLASS = makeMsgTag(16777216, 0);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>Byte</td></tr>
   * <tr><td>{@link SenderVisibility}</td></tr></table>
   * Sets or reports the visibility of the sender's address for delivery reporting
   */
  public static final int MESSAGE_SENDER_VISIBILITY =
      makeMsgTag(16777216, 1);


  //**************************************************************************
  //Message Class
  //**************************************************************************

  public interface MessageClass {
    /**
     * The casts wrap values above 127, so PERSONAL holds -128 and AUTO holds -125. Compare against
     * these constants, not int literals like 128.
     */
    public static final byte PERSONAL = (byte)128;
    public static final byte ADVERTISEMENT = (byte)129;
    public static final byte INFORMATIONAL = (byte)130;
    public static final byte AUTO = (byte)131;
  }

  //**************************************************************************
  //Sender Visibility
  //**************************************************************************

  public interface SenderVisibility {
    /**
     * After the byte cast, HIDE holds -128 and SHOW holds -127.
     */
    public static final byte HIDE = (byte)128;
    public static final byte SHOW = (byte)129;
  }
}
