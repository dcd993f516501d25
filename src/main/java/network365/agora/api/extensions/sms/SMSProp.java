package network365.agora.api.extensions.sms;

import network365.agora.api.PropertyDefinitions;

/**
 * Agora Any-To-Any Messaging
 * SMS UI
 */
public final class SMSProp extends PropertyDefinitions {

  //**************************************************************************
  //Factory Methods
  //**************************************************************************

  public static final int makeMsgTag(int dataType, int id) {
    // All SMS message tags are built on 4096. SMS_TON and SMS_NPI use the address base instead,
    // and SMSAddress.toAddress writes them on an Address.
    return makeTag(dataType, 4096, id);
  }

  public static final int makeMvMsgTag(int dataType, int id) {
    // Multi-valued form on the same base 4096, so ids 0 to 10 used below are taken for both forms.
    return makeMvTag(dataType, 4096, id);
  }

  public static final int makeAddrTag(int dataType, int id) {
    // 1052672 is 4096 plus 1048576. Address ids 0 and 1 are taken by SMS_TON and SMS_NPI.
    return makeTag(dataType, 1052672, id);
  }

  public static final int makeMvAddrTag(int dataType, int id) {
    // Multi-valued address tags share base 1052672 with makeAddrTag.
    return makeMvTag(dataType, 1052672, id);
  }

  //**************************************************************************
  //SMS properties
  //**************************************************************************

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>{@link SMSAddress.TON}</td></tr></table>
   */
  public static final int SMS_TON = makeAddrTag(67108864, 0);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>{@link SMSAddress.NPI}</td></tr></table>
   */
  public static final int SMS_NPI = makeAddrTag(67108864, 1);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>byte</td></tr>
   * <tr><td>0-255</td></tr></table>
   */
  public static final int SMS_DATA_CODING_SCHEME = makeMsgTag(16777216, 0);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>0-255</td></tr></table>
   */
  public static final int SMS_UDH_ORIGINATOR_PORT_ADDRESS = makeMsgTag(67108864, 1);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>0-255</td></tr></table>
   */
  public static final int SMS_UDH_DESTINATION_PORT_ADDRESS = makeMsgTag(67108864, 2);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>short</td></tr>
   * <tr><td>1-65535</td></tr></table>
   */
  public static final int SMS_UDH_CONCAT_MESSAGE_REFERENCE = makeMsgTag(50331648, 3);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>short</td></tr>
   * <tr><td>1-255</td></tr></table>
   */
  public static final int SMS_UDH_CONCAT_MESSAGE_MAXIMUM = makeMsgTag(50331648, 4);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>short</td></tr>
   * <tr><td>1-255</td></tr></table>
   */
  public static final int SMS_UDH_CONCAT_MESSAGE_SEQUENCE = makeMsgTag(50331648, 5);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>byte</td></tr>
   * <tr><td>0-255</td></tr></table>
   */
  public static final int SMS_PROTOCOL_IDENTIFIER = makeMsgTag(16777216, 6);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>String</td></tr>
   * <tr><td>up to 20 characters
   * </td></tr></table>
   */
  public static final int SMS_SERVICE_CENTER_ADDRESS = makeMsgTag(167772160, 7);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>boolean</td></tr>
   * <tr><td>false or true</td></tr></table>
   */
  public static final int SMS_SERVICE_CENTER_REPLY_PATH = makeMsgTag(0, 8);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>byte[ ]</td></tr>
   * <tr><td>byte array</td></tr></table>
   */
  public static final int SMS_UDH_PREENCODED = makeMsgTag(150994944, 9);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>{@link MessageClass}</td></tr></table>
   */
  public static final int MESSAGE_CLASS = makeMsgTag (67108864, 10);

  //**************************************************************************
  //ClassOfMessage
  //**************************************************************************

  public interface MessageClass {
    /**
     * These are int values 0 to 3 for SMSProp.MESSAGE_CLASS. They differ from
     * MMSProp.MessageClass, whose values are bytes such as (byte)128, so the two sets must not be
     * mixed.
     */
    public static final int NORMAL = 0x00;
    public static final int ME_SPECIFIC = 0x01;
    public static final int SIM_SPECIFIC = 0x02;
    public static final int TE_SPECIFIC = 0x03;
  }

}
